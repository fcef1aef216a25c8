package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.vending.billing.InAppBillingService;
import com.quatalia.nightcamera.R;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.realtime.RealTimeCameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The camera list screen, started as the launcher: pager, camera choice, ads, rate prompt and back. */
@RunWith(RobolectricTestRunner.class)
public class CameraListActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		InAppBillingService.reset();
	}

	/** Starts the app as the launcher does and runs the main looper. */
	private ActivityController<CameraListActivity> launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(CameraListActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<CameraListActivity> controller = Robolectric.buildActivity(CameraListActivity.class, launcher).setup();
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(ImageView view, int drawableId) {
		Bitmap expected = BitmapFactory.decodeResource(view.getResources(), drawableId);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
	}

	private static ImageView pageImage(CameraListActivity activity, int position) {
		return (ImageView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.camera_pager + ":" + position)
				.getView().findViewById(R.id.camera_img);
	}

	/** The dot index marked active; fails unless exactly one is. */
	private static int activeDot(CameraListActivity activity) {
		LinearLayout paging = (LinearLayout) activity.findViewById(R.id.camera_paging);
		assertEquals(5, paging.getChildCount());
		int active = -1;
		for (int i = 0; i < paging.getChildCount(); i++) {
			ImageView dot = (ImageView) paging.getChildAt(i);
			if (shows(dot, R.drawable.dot_active)) {
				assertEquals("two active dots", -1, active);
				active = i;
			} else {
				assertTrue(shows(dot, R.drawable.dot));
			}
		}
		return active;
	}

	/** Pager: seven pages for five presets, images by name, dots that follow, wrap-around jumps. */
	@Test
	public void pagerLoopsWithOneDotPerCamera() {
		CameraListActivity activity = launch().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.camera_pager);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shows(pageImage(activity, 1), R.drawable.camera_night1));
		assertEquals(0, activeDot(activity));

		pager.setCurrentItem(3);
		idle();
		assertEquals(2, activeDot(activity));

		swipeTo(pager, 0);
		assertEquals(5, pager.getCurrentItem());
		assertEquals(4, activeDot(activity));

		swipeTo(pager, 6);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, activeDot(activity));
	}

	/** Scrolls smoothly to the page and lets the scroll settle into the idle state. */
	private static void swipeTo(ViewPager pager, int position) {
		pager.setCurrentItem(position, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll(); // the scroller reaches its end
		pager.computeScroll(); // the pager completes the scroll and turns idle
		idle();
	}

	/** Camera choice: a tap on the camera image or on Shoot stores the index and opens the camera screen. */
	@Test
	public void tapStoresCameraAndOpensCameraScreen() {
		CameraListActivity activity = launch().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.camera_pager);
		pager.setCurrentItem(3, false);
		idle();
		assertTrue(pageImage(activity, 3).performClick());
		assertEquals(2, SettingsHelper.getInt(activity, "last_used_camera", -1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RealTimeCameraPreview.class.getName(), started.getComponent().getClassName());

		pager.setCurrentItem(5, false);
		idle();
		activity.findViewById(R.id.btn_shoot).performClick();
		assertEquals(4, SettingsHelper.getInt(context, "last_used_camera", -1));
		assertEquals(RealTimeCameraPreview.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		CameraListActivity reopened = launch().get();
		assertEquals(5, ((ViewPager) reopened.findViewById(R.id.camera_pager)).getCurrentItem());
		assertEquals(4, activeDot(reopened));
	}

	/** Ads: ads stay with nothing owned, hide for an owned pack or preset, now or later. */
	@Test
	public void adsHideOnceAnythingIsOwned() {
		ShadowLog.clear();
		ActivityController<CameraListActivity> controller = launch();
		CameraListActivity activity = controller.get();
		View adView = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(1, interstitialLoads());
		controller.pause().resume();
		idle();
		assertEquals(2, interstitialLoads());

		activity.onItemPurchased("camera_night4", false);
		assertEquals(View.VISIBLE, adView.getVisibility());
		activity.onItemPurchased(CameraListActivity.PACK_ALL_ID, true);
		assertEquals(View.GONE, adView.getVisibility());

		InAppBillingService.addOwnedProduct("camera_night5");
		assertEquals(View.GONE, launch().get().findViewById(R.id.adView).getVisibility());
	}

	private long interstitialLoads() {
		return logs("InterstitialAd", "loadAd " + context.getString(R.string.adUnitIdInterstitial));
	}

	/** Rate prompt: the rate dialog comes on the 5th open, not before. */
	@Test
	public void rateDialogFromFifthOpen() {
		for (int open = 1; open <= 4; open++) {
			launch();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.rateTitle), shadowOf(dialog).getTitle().toString());
	}

	/** Back: back ends the analytics session, tries to exit, and finishes when the exit throws. */
	@Test
	@SuppressWarnings("removal") // System.exit can only be stopped by a SecurityManager
	public void backEndsSessionAndFinishesWhenExitThrows() {
		CameraListActivity activity = launch().get();
		ShadowLog.clear();
		final List<Integer> exits = new ArrayList<Integer>();
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
		} finally {
			System.setSecurityManager(previous);
		}
		assertEquals(1, exits.size());
		assertEquals(0, (int) exits.get(0));
		assertTrue(logs("FlurryAgent", "onEndSession") > 0);
		assertTrue(logs("OnBackPressed", "Caught exception") > 0);
		assertTrue(activity.isFinishing());
	}

	/** How many messages the tag logged that are exactly msg. */
	private static long logs(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> msg.equals(item.msg)).count();
	}
}
