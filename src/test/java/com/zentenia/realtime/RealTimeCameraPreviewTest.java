/*
 * Runs the live camera screen under Robolectric and checks what can be seen from outside: the
 * filter and camera settings it picks, the button icons and camera parameters, the retry and error
 * dialog, ads, back handling, crop results and how the night filters bind their layers. Each test
 * seeds SettingsHelper values or camera info, starts the screen through start or open, then reads
 * private fields by reflection (mCamera, mGPUImage, mRenderer) or Robolectric shadows. The GL
 * shadow keeps uniforms and texture bindings in static maps, so clear() must empty them before
 * each test.
 */
package com.zentenia.realtime;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import com.quatalia.nightcamera.R;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.gpuimage.GPUImage;
import com.zentenia.gpuimage.OpenGlUtils;
import com.zentenia.gpuimage.TextureRotationUtil;
import com.zentenia.gpuimage.filters.*;
import com.zentenia.gpuimage.filters.GPUImageFilterTools.FilterType;
import com.zentenia.realtime.utils.CameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.*;

/**
 * The live camera screen (filtered preview, flash, sound, camera switch, ads, the GL report, back,
 * crop results and the night filters) and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeCameraPreviewTest.GL.class)
public class RealTimeCameraPreviewTest {

	/** Robolectric's no-op GLES20, plus uniform locations by name, float uniforms and unit bindings. */
	@Implements(GLES20.class)
	public static class GL extends ShadowGLES20 {
		/**
		 * One location per uniform name, handed out from 1 in the order names are first asked for;
		 * a name keeps its location until clear().
		 */
		static final Map<String, Integer> uniforms = new HashMap<>();
		/**
		 * The last value set for each uniform location; a later glUniform1f overwrites the earlier
		 * one.
		 */
		static final Map<Integer, Float> floats = new HashMap<>();
		/**
		 * The texture bound on each unit (GL_TEXTURE0 + n) by glActiveTexture then glBindTexture;
		 * the bind target is ignored, so every target shares one slot per unit.
		 */
		static final Map<Integer, Integer> units = new HashMap<>();
		/**
		 * A copy of units taken at each draw; clear() leaves it alone, but the next draw replaces
		 * it.
		 */
		static Map<Integer, Integer> atDraw = new HashMap<>();
		/**
		 * The active unit; clear() does not reset it, so it keeps the last glActiveTexture from
		 * the previous test.
		 */
		static int unit = GLES20.GL_TEXTURE0;

		@Implementation
		protected static int glGetUniformLocation(int program, String name) {
			// size()+1 runs only for a new name, so locations go 1, 2, 3 in first-request order
			// and 0 is never given out.
			return uniforms.computeIfAbsent(name, n -> uniforms.size() + 1);
		}

		@Implementation
		protected static void glUniform1f(int location, float x) { floats.put(location, x); }

		@Implementation
		protected static void glActiveTexture(int texture) { unit = texture; }

		@Implementation
		protected static void glBindTexture(int target, int texture) { units.put(unit, texture); }

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) { atDraw = new HashMap<>(units); }
	}

	/** A camera service that refuses every open, recording when each was tried. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		static final List<Long> opens = new ArrayList<>();

		@Implementation
		protected static Camera open(int id) {
			// The timestamps let the retry test measure the gap between attempts.
			opens.add(System.nanoTime());
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private ActivityController<RealTimeCameraPreview> controller;

	@Before
	public void clear() {
		GL.uniforms.clear();
		GL.floats.clear();
		GL.units.clear();
		FailingCamera.opens.clear();
	}

	private static Camera.CameraInfo info(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90; // both sensors mounted the same way
		return info;
	}

	/** Adds cameras by facing (ids from 0) and starts the screen as the list screen does. */
	private RealTimeCameraPreview start(int... facings) {
		// Ids are array positions, so start(BACK, FRONT) gives back 0 and front 1.
		for (int id = 0; id < facings.length; id++)
			ShadowCamera.addCameraInfo(id, info(facings[id]));
		return open();
	}

	private RealTimeCameraPreview open() {
		// setup() creates, starts, resumes and shows the screen; idle() then runs work posted to
		// the main looper, such as the ad load callbacks.
		controller = Robolectric.buildActivity(RealTimeCameraPreview.class).setup();
		idle();
		return controller.get();
	}

	/** The word shown on a button, found by its text. */
	private static View word(RealTimeCameraPreview a, int text) {
		ArrayList<View> found = new ArrayList<>();
		// get(0) throws when nothing shows the text, so the word must exist even when its button
		// is hidden.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The parameters object the host hands every later open of this camera id. */
	private static Camera.Parameters hostParams(int id) {
		Camera camera = Camera.open(id);
		Camera.Parameters params = camera.getParameters();
		// Released before the screen opens the same id.
		camera.release();
		return params;
	}

	private static Camera camera(RealTimeCameraPreview a) {
		// The loader is null once the camera is released (see the pause case), which gives null
		// here.
		Object loader = getField(a, "mCamera");
		return loader == null ? null : getField(loader, "mCameraInstance");
	}

	private static GPUImage gpu(RealTimeCameraPreview a) {
		return getField(a, "mGPUImage");
	}

	private static String wxh(Camera.Size size) {
		return size.width + "x" + size.height;
	}

	private static int icon(View button) {
		// Icons are compared by the resource id the drawable was made from, not by pixels.
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	private static long logs(String tag, String msg) {
		// The ad and analytics classes report through Log, so this counts their calls by message
		// prefix.
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(msg)).count();
	}

	private static void pressBack(Activity a) {
		// A full press, down then up, since Activity acts on back at the up event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void livePreview_storedIndexPicksNightFilter_outOfRangeGivesPlainFilterStoredAs0() {
		// Stored index 2 selects nightCamera3Filter; index 5 below is out of range.
		SettingsHelper.setInt(ctx, "last_used_camera", 2);
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		assertTrue(a.nightCamera3Filter != null && a.nightCamera1Filter == null);
		assertSame(a.nightCamera3Filter, getField(gpu(a), "mFilter"));

		SettingsHelper.setInt(ctx, "last_used_camera", 5);
		RealTimeCameraPreview b = open();
		// An out-of-range index gives the base GPUImageFilter and rewrites the stored index as 0.
		assertEquals(GPUImageFilter.class, getField(gpu(b), "mFilter").getClass());
		assertEquals(0, SettingsHelper.getInt(ctx, "last_used_camera", -1));
	}

	@Test
	public void livePreview_opensCameraWithSizesAndFocus_startsPreview_convertsFrames() {
		SettingsHelper.setInt(ctx, "width", 640);
		SettingsHelper.setInt(ctx, "height", 480);
		// Set on the host camera before start, so the screen sees only auto and infinity.
		hostParams(0).set("focus-mode-values", "auto,infinity");
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		Camera camera = camera(a);
		Camera.Parameters p = camera.getParameters();
		// The picture size follows the stored width and height.
		assertEquals("640x480", wxh(p.getPictureSize()));
		// The portrait 320x470 screen is matched as 470x320; no 4:3 size is within 0.13 of that
		// ratio, so the nearest height wins (a match on 320x470 would take 640x480).
		assertEquals("320x240", wxh(p.getPreviewSize()));
		assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, p.getFocusMode());
		assertTrue(gpu(a).isPreviewStarted() && shadowOf(camera).isPreviewing());

		// One NV21 frame of pure red (Y 81, V 240, U 90) reaches the renderer as RGBA pixels.
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		// The Y plane holds one byte per pixel, 320*240 bytes.
		Arrays.fill(nv21, 0, 320 * 240, (byte) 81);
		// NV21 chroma is interleaved V then U, one pair per 2x2 block.
		for (int i = 320 * 240; i < nv21.length; i += 2) {
			nv21[i] = (byte) 240;
			nv21[i + 1] = (byte) 90;
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		// The buffer holds one int per pixel after conversion, hence 320*240 entries.
		int[] rgba = ((IntBuffer) getField(getField(gpu(a), "mRenderer"), "mGLRgbBuffer")).array();
		assertEquals(320 * 240, rgba.length);
		int px = rgba[rgba.length - 1]; // bytes R,G,B,A from the low end
		// Worked: BT.601 gives R = 1.164*65 + 1.596*112 ≈ 254, while G ≈ -0.5 and B ≈ -1 clamp to
		// 0, so red allows rounding and green and blue none.
		assertTrue(Integer.toHexString(px), px >>> 24 == 0xff && (px & 0xff) > 240 && (px & 0xffff00) == 0);
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void livePreview_failedOpenIsRetriedOnceAfterASecond_thenErrorDialogOkFinishes() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		// Two opens: the first try and exactly one retry.
		assertEquals(2, FailingCamera.opens.size());
		// At least 0.95 s apart, leaving room for timer slack on the one-second wait.
		assertTrue(FailingCamera.opens.get(1) - FailingCamera.opens.get(0) >= 950_000_000L);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows without finishing the screen; only its OK button finishes it.
		assertTrue(dialog.isShowing() && !a.isFinishing());
		assertEquals(ctx.getString(R.string.cameraErrorMessage), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void flashButtonCyclesAutoOnOffAuto_hiddenWithoutFlashMode() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		View flash = a.findViewById(R.id.btn_change_flash_settings);
		// Starts on auto; three taps go on, off, then back to auto.
		int[] icons = { R.drawable.step3_flash_auto, R.drawable.step3_flash_on, R.drawable.step3_flash_off,
				R.drawable.step3_flash_auto };
		String[] modes = { "auto", "on", "off", "auto" };
		for (int i = 0; i < icons.length; i++) {
			if (i > 0)
				flash.performClick();
			assertEquals(icons[i], icon(flash));
			assertEquals(modes[i], camera(a).getParameters().getFlashMode());
		}

		// With flash-mode gone from the host parameters, the next open hides the button.
		hostParams(0).remove("flash-mode");
		assertEquals(View.GONE, open().findViewById(R.id.btn_change_flash_settings).getVisibility());
	}

	@Test
	public void soundButtonTogglesWithIcon() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		View sound = a.findViewById(R.id.btn_turn_on_sound);
		// i=0 is the start (on); i=1 follows one tap (off, no shutter sound); i=2 follows a second
		// tap (on again).
		for (int i = 0; i < 3; i++) {
			if (i > 0)
				sound.performClick();
			assertEquals(i == 1 ? R.drawable.step3_sound_off : R.drawable.step3_sound_on, icon(sound));
			assertEquals(i != 1, a.shutterEnabled_);
		}
	}

	@Test
	public void cameraSwitchHiddenWithoutFrontAndBack_tapStepsStoredIdAndReopens() {
		RealTimeCameraPreview none = start(CAMERA_FACING_BACK);
		assertEquals(View.GONE, none.findViewById(R.id.btn_rotate_camera).getVisibility());
		assertEquals(0, word(none, R.string.switch_camera).getWidth()); // the word goes with its button

		// A front camera at id 1 gives both facings, so the reopened screen shows the switch.
		ShadowCamera.addCameraInfo(1, info(CAMERA_FACING_FRONT));
		RealTimeCameraPreview a = open();
		View rotate = a.findViewById(R.id.btn_rotate_camera);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		View word = word(a, R.string.switch_camera);
		// The label shares its button's left, right and bottom edges.
		assertEquals(rotate.getLeft() + "," + rotate.getRight() + "," + rotate.getBottom(),
				word.getLeft() + "," + word.getRight() + "," + word.getBottom());
		Camera back = camera(a);
		a.findViewById(R.id.btn_change_flash_settings).performClick(); // flash on
		rotate.performClick();
		// The stored camera id steps 0 to 1 here and back to 0 on the next tap.
		assertEquals(1, SettingsHelper.getInt(ctx, "com.zentenia.nightcamera.camera_view", -1));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(camera(a)).isPreviewing());
		// Flash mode carries over to the newly opened camera.
		assertEquals("on", camera(a).getParameters().getFlashMode());
		rotate.performClick();
		assertEquals(0, SettingsHelper.getInt(ctx, "com.zentenia.nightcamera.camera_view", -1));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void ads_bannerUnlessProductIdStored_interstitialShownOncePerInstance() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertEquals(1, logs("AdView", "loadAd"));

		// The interstitial loaded by this screen is not shown when the same screen starts again.
		ShadowLog.clear();
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals(0, logs("InterstitialAd", "show"));
		// A new instance shows the interstitial once its load has run on the looper.
		open();
		assertEquals(1, logs("InterstitialAd", "show"));

		// One stored product id (count 1, productId0) hides the banner and skips its load.
		ctx.getSharedPreferences("productIds", Context.MODE_PRIVATE).edit().putInt("ProductIdsCount", 1)
				.putString("productId0", "night_pack").commit();
		ShadowLog.clear();
		assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
		assertEquals(0, logs("AdView", "loadAd"));
	}

	@Test
	public void glReportOnce_backSwallowedWhileCapturing_cropResultResumesPreview() {
		// Robolectric's device reports reqGlEsVersion 0, i.e. no OpenGL ES 2.0.
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		// On first start the screen records in settings that GL was reported.
		assertTrue(SettingsHelper.getBoolean(ctx, "OPENGL_REPORETED", false));

		View photo = a.findViewById(R.id.btn_photo);
		photo.setEnabled(false); // as while a capture runs
		pressBack(a);
		// While the photo button is disabled, back does not finish the screen.
		assertFalse(a.isFinishing());

		controller.pause();
		// Pausing releases the camera, so the loader is gone.
		assertNull(camera(a));
		a.onActivityResult(RealTimeCameraPreview.CROP, Activity.RESULT_OK, new Intent());
		// A crop result with no data does not reopen the camera.
		assertNull(camera(a));
		a.onActivityResult(RealTimeCameraPreview.CROP, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		controller.resume(); // results come in while paused, as on a device
		// After a crop result with data, resume restarts the preview and enables the photo button
		// again.
		assertTrue(shadowOf(camera(a)).isPreviewing() && gpu(a).isPreviewStarted());
		assertTrue(photo.isEnabled());
		pressBack(a);
		assertTrue(a.isFinishing());

		open();
		// One event over both starts, because the stored flag stops a second report.
		assertEquals(1, logs("FlurryAgent", "logEvent GL20_Unsupported"));
	}

	@Test
	public void nightFiltersBindLayersToNumberedSlots_iGlobalTimeCountsSeconds() throws Exception {
		// One small layer is used for every slot; only the binding is checked, not the content.
		Bitmap layer = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		List<GPUImageFilter> filters = new ArrayList<>();
		// FilterType entries 1 to 5, since copyOfRange's end index is exclusive.
		for (FilterType type : Arrays.copyOfRange(FilterType.values(), 1, 6))
			filters.add(GPUImageFilterTools.createFilterForType(ctx, type));
		filters.add(new GPUImageMultiple19InputFilter(GPUImageFilter.NO_FILTER_FRAGMENT_SHADER));
		// Each input filter built with a vertex shader of its own takes its layers too.
		for (Class<?> c : Arrays.asList(GPUImageMultiple9InputFilter.class, GPUImageMultiple11InputFilter.class,
				GPUImageMultiple12InputFilter.class, GPUImageMultiple14InputFilter.class, GPUImageMultiple19InputFilter.class))
			filters.add((GPUImageFilter) c.getConstructor(String.class, String.class)
					.newInstance(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GPUImageFilter.NO_FILTER_FRAGMENT_SHADER));
		List<String> unbound = new ArrayList<>();
		for (GPUImageFilter f : filters) {
			// After init and a draw, each slot must hold a positive texture id.
			int[] slots = getField(f, "filterSourceTexture");
			for (int k = 0; k < slots.length; k++)
				callInstanceMethod(f, "setBitmap", from(Bitmap.class, layer), from(int.class, k));
			f.init();
			draw(f);
			for (int k = 0; k < slots.length; k++)
				assertTrue(f.getClass().getSimpleName() + " slot " + k, slots[k] > 0);
			// If the draw never asked for iGlobalTime, get gives null and unboxing throws
			// NullPointerException.
			int time = GL.uniforms.get("iGlobalTime");
			float first = GL.floats.get(time);

			// A second context sharing the textures (GPUImage.saveToPictures draws in one) has
			// nothing bound to any unit, so each draw must bind every layer to its own unit.
			GL.units.clear();
			// After 0.2 s the value must grow by at least 0.2, showing it counts seconds; the
			// bound of 2 rules out milliseconds.
			Thread.sleep(200);
			draw(f);
			float seconds = GL.floats.get(time) - first;
			assertTrue(String.valueOf(seconds), seconds >= 0.2f && seconds < 2f);
			// Layer k must be on unit GL_TEXTURE3 + k at draw time, e.g. slot 0 on unit 3 and slot
			// 2 on unit 5.
			for (int k = 0; k < slots.length; k++)
				if (!Integer.valueOf(slots[k]).equals(GL.atDraw.get(GLES20.GL_TEXTURE3 + k)))
					unbound.add(f.getClass().getSimpleName() + " slot " + k);
		}
		// Misses are collected rather than failing at the first, so one run lists every unbound
		// filter and slot.
		assertEquals("[]", unbound.toString());
	}

	private static void draw(GPUImageFilter f) {
		// A full-screen quad serves as both the vertex and the texture coordinates.
		FloatBuffer quad = OpenGlUtils.asFloatBuffer(TextureRotationUtil.CUBE);
		f.onDraw(7, quad, quad);
	}

	@Test
	public void rules_bestPictureSize43LargeEnoughFirst_optimalPreviewSizeByRatioThenHeight() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK);
		Camera.Parameters p = camera(a).getParameters();
		String[][] previewCases = { // for a 1920x1080 screen
				// 16:9 within 0.05 comes before 5:3 within 0.13, though that one's height is nearer.
				{ "1800x1080,1280x720,640x480", "1280x720" },
				{ "1440x1080,800x480", "800x480" },
				// Nothing within 0.13: the nearest height.
				{ "320x240,640x480", "640x480" }, };
		// Worked: 1920/1080 is 1.778; 800x480 at 1.667 is 0.111 off, inside 0.13, while 1440x1080
		// at 1.333 is 0.444 off. In the last case 1.333 misses both bands, and height 480 is
		// nearer 1080 than 240 is.
		for (String[] c : previewCases) {
			p.set("preview-size-values", c[0]);
			// The case's size list is the message if it fails.
			assertEquals(c[0], c[1], wxh(callInstanceMethod(a, "getOptimalPreviewSize",
					from(List.class, p.getSupportedPreviewSizes()), from(int.class, 1920), from(int.class, 1080))));
		}
		String[][] pictureCases = { // for 1600x1200 wanted
				// 1920x1088 is nearer but not 4:3; 1280x960 is nearer but smaller than wanted.
				{ "640x480,1280x960,1920x1088,2048x1536", "2048x1536" },
				{ "320x240,1280x720,1280x960,640x480", "1280x960" },
				// The first listed size (cameras often list the largest first) counts like any other.
				{ "2048x1536,1280x960", "2048x1536" }, };
		// Worked: in the first case 2048x1536 is the only 4:3 size at least 1600x1200; in the
		// second none reaches it, and 1280x960 beats 640x480 and 320x240.
		for (String[] c : pictureCases) {
			p.set("picture-size-values", c[0]);
			assertEquals(c[0], c[1], wxh(a.getBestPictureSize(1600, 1200)));
		}
	}

	@Test
	public void rule_displayOrientationForBackAndFrontCameraOnRotatedDisplay() {
		RealTimeCameraPreview a = start(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
		// Worked: the back sensor's 90 minus the display's 90 gives 0; the front's 90 plus 90
		// gives 180.
		shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		CameraHelper helper = new CameraHelper(a);
		// Both sensors are mounted at 90; the front preview is mirrored, so it turns the other way.
		assertEquals(0, helper.getCameraDisplayOrientation(a, 0));
		assertEquals(180, helper.getCameraDisplayOrientation(a, 1));
	}
}
