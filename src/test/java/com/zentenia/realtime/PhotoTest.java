/*
 * Tests the live camera screen under Robolectric: taking a photo, importing one from the gallery,
 * a failed save, and the static rotate and thumbnail helpers that saving relies on. The JpegCamera
 * shadow takes over Camera.takePicture so the activity's JPEG callback gets the test's bytes at
 * once, inside the click. setUp registers one back camera with sensor orientation 90, starts the
 * activity and reports the device turned by 90 degrees. The tests read the activity's private
 * fields by name through ReflectionHelpers, so renaming those fields breaks them. Saving runs off
 * the main thread, so waitFor pumps the main looper until a condition holds. Pictures come from
 * coloured, whose four coloured quadrants let corners tell turning, mirroring and cropping apart.
 */
package com.zentenia.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.quatalia.nightcamera.R;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.camera.BaseCameraPreviewActivity;
import com.zentenia.core.OrientationListener;
import com.zentenia.core.Utils;
import com.zentenia.ui.FlashGatesAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

/** Taking a photo and importing one on the live camera screen, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.JpegCamera.class)
public class PhotoTest {

	/** Hands the JPEG callback the test's bytes (Robolectric's own empty array when there are none). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static, so the test can set it without reaching the shadow instance; setUp clears it
		 * before each test so bytes never carry over.
		 */
		static byte[] jpeg;
		/**
		 * Overwritten on every takePicture, so after a click it holds exactly the shutter callback
		 * that call passed, or null.
		 */
		static Camera.ShutterCallback shutter;
		/**
		 * The shadowed Camera itself, passed back to the callback as its camera argument.
		 */
		@RealObject Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback j) {
			shutter = s;
			// With test bytes the raw callback is never called, and the JPEG callback runs
			// synchronously inside takePicture.
			if (jpeg == null)
				super.takePicture(s, raw, j);
			else
				j.onPictureTaken(jpeg, real);
		}
	}

	private ActivityController<RealTimeCameraPreview> controller;
	private RealTimeCameraPreview activity;
	private File folder;

	@Before
	public void setUp() {
		// Camera id 0 faces back with a 90 degree sensor orientation; it is registered before the
		// activity is built, so the activity's setup sees it.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		JpegCamera.jpeg = null;
		JpegCamera.shutter = null;
		// setup drives the activity through create, start and resume, so the preview is open
		// before each test starts.
		controller = Robolectric.buildActivity(RealTimeCameraPreview.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder where saved photos are expected, under external storage, named by the
		// photoFolder string.
		folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.photoFolder));
		// The device is held turned by 90 degrees, so a landscape picture is saved portrait.
		((OrientationListener) ReflectionHelpers.getField(activity, "orientationEventListener")).onOrientationChanged(90);
	}

	@After
	public void tearDown() {
		// Removes camera id 0 so the next test's setUp registers it afresh.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void takenPhotoIsSavedTurnedUnderTimestampAndPreviewReopens() throws Exception {
		// A 640x480 landscape picture; with the device turned 90 degrees it is expected back as
		// 480x640.
		JpegCamera.jpeg = jpeg(coloured(640, 480));
		Camera before = camera();
		// savedPhoto checks that the timestamp in the file name is not earlier than this.
		long start = System.currentTimeMillis();
		click(R.id.btn_photo);
		assertNotNull("shutter callback with sound on", JpegCamera.shutter);
		assertTrue(gates().isGatesClosed());
		assertFalse(button(R.id.btn_photo).isEnabled());

		// Home pressed while the photo is saved: the camera stays closed until the screen resumes.
		controller.pause();
		waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty() || activity.isFinishing());
		assertNull(camera());
		controller.resume();
		File saved = savedPhoto(start);
		assertSize(saved, 480, 640);
		assertPreviewReopened(before);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

		// Sound off: no shutter callback; save-original off: not added to the gallery.
		click(R.id.btn_turn_on_sound);
		// With save_original off, nothing is handed to the media scanner, which the empty check
		// below relies on.
		SettingsHelper.setBoolean(activity, "save_original", false);
		// Clears the path from the first photo so the emptiness check sees only this save.
		ShadowMediaScannerConnection.reset();
		click(R.id.btn_photo);
		assertFalse(button(R.id.btn_photo).isEnabled());
		// A null here means this very call got no shutter callback, since the shadow overwrites
		// the field on each takePicture.
		assertNull("no shutter callback with sound off", JpegCamera.shutter);
		// Waits for the button to come back rather than for a scanned path, since none is expected
		// this time.
		waitFor(() -> button(R.id.btn_photo).isEnabled() || activity.isFinishing());
		assertFalse(activity.isFinishing());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		// Sound on again: the shutter callback is handed over again.
		click(R.id.btn_turn_on_sound);
		click(R.id.btn_photo);
		assertNotNull("shutter callback with sound on again", JpegCamera.shutter);
		// Lets the third save finish before the test ends, so its thread does not outlive the
		// test.
		waitFor(() -> button(R.id.btn_photo).isEnabled() || activity.isFinishing());
	}

	@Test
	public void pickedImageIsScaledSavedUnturnedAndPreviewReopens() throws Exception {
		// The picked 640x480 image is expected to be scaled to this 320x240 size.
		SettingsHelper.setInt(activity, "width", 320);
		SettingsHelper.setInt(activity, "height", 240);

		// A result without data only shows the toast.
		shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Makes the content resolver return the JPEG bytes for this URI when the activity opens
		// it.
		shadowOf(activity.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(jpeg(coloured(640, 480))));
		Camera before = camera();
		long start = System.currentTimeMillis();
		shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty() || activity.isFinishing());

		File saved = savedPhoto(start);
		assertSize(saved, 320, 240); // upright already: not turned with the device
		assertPreviewReopened(before);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
	}

	@Test
	public void failedSaveFinishesTheScreen() {
		// Robolectric's takePicture hands over an empty array: nothing decodes, so the save fails.
		click(R.id.btn_photo);
		// Nothing decodes from the empty array, so the only end state to wait for is the activity
		// finishing.
		waitFor(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
		// The camera is released and not reopened after a failed save.
		assertNull(camera());
	}

	@Test
	public void rotatePhotoTurnsMirrorsAndCropsToTheRatio() throws Exception {
		// Corners read clockwise from top left: Red, Green, Yellow, Blue.
		assertEquals("BRGY", corners(coloured(40, 30), false, 90, 30, 40));
		// Mirroring left to right swaps the columns: the top left reads green, the top right red,
		// the bottom right blue and the bottom left yellow, which gives GRBY.
		assertEquals("GRBY", corners(coloured(40, 30), true, 0, 40, 30));
		// Too wide, too tall, too square: cut around the centre to 4:3.
		assertEquals("RGYB", corners(coloured(80, 30), false, 0, 40, 30));
		// A tall picture is cropped to 3:4 with its width kept: 30 wide gives 30 * 4 / 3 = 40 rows
		// out of 80.
		assertEquals("RGYB", corners(coloured(30, 80), false, 0, 30, 40));
		// Nearly square: width 40 keeps 40 * 3 / 4 = 30 of the 38 rows, and the corners still read
		// RGYB.
		assertEquals("RGYB", corners(coloured(40, 38), false, 0, 40, 30));
	}

	@Test
	public void thumbnailIsScaledDownToFitWidthAndHeight() throws Exception {
		// The scale is 200 / 900, so the height is 300 * 200 / 900 = 66.7, expected as 67.
		assertEquals("200x67", thumb(900, 300, 200, 200));
		// The height limits here: 400 to 200 halves the width from 100 to 50.
		assertEquals("50x200", thumb(100, 400, 200, 200));
		// Already within 200x200, so the size stays as it is and is not scaled up.
		assertEquals("100x50", thumb(100, 50, 200, 200));
		File notImage = File.createTempFile("text", ".jpg");
		try (FileOutputStream out = new FileOutputStream(notImage)) {
			out.write("not a picture".getBytes());
		}
		// A file that does not decode as an image gives null rather than an exception.
		assertNull(Utils.getThumbnailFromPath(notImage.getPath(), 200, 200));
	}

	// --- helpers ---

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private View button(int id) {
		return activity.findViewById(id);
	}

	private FlashGatesAnimator gates() {
		// Reads the private field by this name; the field must keep the name for the test to find
		// it.
		return ReflectionHelpers.getField(activity, "gatesFlashAnimator");
	}

	private Camera camera() {
		Object loader = ReflectionHelpers.getField(activity, "mCamera");
		// mCamera holds an object whose mCameraInstance is the open Camera; a null holder counts
		// as no camera.
		return loader == null ? null : (Camera) ReflectionHelpers.getField(loader, "mCameraInstance");
	}

	private Intent pick() {
		click(R.id.btn_gallery);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// The gallery button must start an ACTION_PICK intent for any image type.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		return pick;
	}

	private void assertPreviewReopened(Camera before) {
		assertFalse(activity.isFinishing());
		// The old camera must have been released and a new, previewing one opened in its place.
		assertTrue(shadowOf(before).isReleased());
		Camera now = camera();
		assertNotNull("camera reopened", now);
		assertNotSame(before, now);
		assertTrue(shadowOf(now).isPreviewing());
		assertTrue(button(R.id.btn_photo).isEnabled());
		assertFalse(gates().isGatesClosed());
	}

	/** saveToPictures runs on its own thread and posts back: idle the main looper until done. */
	private static void waitFor(BooleanSupplier done) {
		// At most 500 rounds of 10 ms, about 5 seconds; it never fails by itself, so callers
		// assert the outcome afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle runs anything posted in the round where the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one file named by a timestamp since start in the photo folder. */
	private File savedPhoto(long start) throws Exception {
		File found = null;
		for (File f : folder.listFiles()) {
			// Matches names of the form yyyy-MM-dd-HH-mm-ss.jpg; a second match fails the test.
			if (f.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg")) {
				assertNull("one timestamped photo", found);
				found = f;
			}
		}
		assertNotNull("timestamped photo in " + folder, found);
		long taken = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(found.getName()).getTime();
		// The name has whole seconds, so start is rounded down to its second: 12:00:05.700 becomes
		// 12:00:05.000.
		assertTrue(taken >= start / 1000 * 1000 && taken <= System.currentTimeMillis());
		return found;
	}

	private static void assertSize(File jpeg, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the width and height from the file, without decoding its pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), o);
		assertEquals(width + "x" + height, o.outWidth + "x" + o.outHeight);
	}

	/** Quadrants red (top left), green (top right), yellow (bottom right), blue (bottom left). */
	private static Bitmap coloured(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		int[] colours = { Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE };
		// Top-left corner of each quadrant; for an odd size the last row or column stays
		// unpainted, and every size used here is even.
		int[][] at = { { 0, 0 }, { w / 2, 0 }, { w / 2, h / 2 }, { 0, h / 2 } };
		for (int i = 0; i < 4; i++) {
			p.setColor(colours[i]);
			c.drawRect(at[i][0], at[i][1], at[i][0] + w / 2, at[i][1] + h / 2, p);
		}
		return b;
	}

	private static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colours near pure, so the 128 thresholds in corners read them
		// reliably.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	private static File file(Bitmap b) throws Exception {
		File f = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(jpeg(b));
		}
		return f;
	}

	/**
	 * Rotates a file of b, cropped to 4:3 as the app asks, and reads its corners clockwise from top
	 * left, after checking its size.
	 */
	private static String corners(Bitmap b, boolean flip, int degrees, int w, int h) throws Exception {
		File f = file(b);
		// Rewrites the file in place; the call's results are read back from the same path.
		BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(f.getPath(), flip, degrees, false, 4 / 3f);
		Bitmap r = BitmapFactory.decodeFile(f.getPath());
		assertEquals(w + "x" + h, r.getWidth() + "x" + r.getHeight());
		// Sampled 2 pixels in from each corner, away from the image edge.
		int[][] at = { { 2, 2 }, { w - 3, 2 }, { w - 3, h - 3 }, { 2, h - 3 } };
		StringBuilder s = new StringBuilder();
		for (int[] p : at) {
			int c = r.getPixel(p[0], p[1]);
			boolean red = Color.red(c) > 128, green = Color.green(c) > 128, blue = Color.blue(c) > 128;
			// Blue is tested first, yellow is red and green together, and any other colour reads
			// as '?'.
			s.append(blue ? 'B' : red && green ? 'Y' : red ? 'R' : green ? 'G' : '?');
		}
		return s.toString();
	}

	private static String thumb(int w, int h, int maxW, int maxH) throws Exception {
		// A blank bitmap is enough, since only the thumbnail's size is checked.
		Bitmap t = Utils.getThumbnailFromPath(file(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).getPath(),
				maxW, maxH);
		return t.getWidth() + "x" + t.getHeight();
	}
}
