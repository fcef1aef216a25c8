package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Utils {

	private Utils() {
	}

	public static int dpToPix(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Logs the event with the value as its one parameter, keyed by the event name. */
	public static void reportFlurryEvent(String event, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(event, value);
		FlurryAgent.logEvent(event, params);
	}

	/** Reads a whole asset file as UTF-8 text. */
	public static String getStringAsset(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The folder on external storage, created if missing. */
	public static String getFolderPath(String folderName) {
		String path = Environment.getExternalStorageDirectory() + "/" + folderName;
		new File(path).mkdirs();
		return path;
	}

	/** Has the media scanner add the file to the gallery. */
	public static void addPhotoToGallery(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/**
	 * Decodes the file scaled down to fit in width x height, keeping its aspect ratio. Returns
	 * null when the file can't be decoded.
	 */
	public static Bitmap getThumbnailFromPath(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// The largest power of two that keeps the decoded image at least as big as the fitted one.
		double ratio = Math.max((double) options.outWidth / width, (double) options.outHeight / height);
		options.inSampleSize = Integer.highestOneBit(Math.max(1, (int) ratio));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
