package com.zentenia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo processing shared by the camera screens.
 */
public abstract class BaseCameraPreviewActivity {

	/**
	 * Rewrites the JPEG at path mirrored left to right when flip is set, then turned clockwise by
	 * degrees, and cropped around its centre to a square, or else to ratio (long side / short
	 * side). A picture whose sides already have that ratio is not cut.
	 */
	public static void rotatePhotoOpenCVWrapper(String path, boolean flip, int degrees, boolean square, float ratio)
			throws IOException {
		InputStream in = new FileInputStream(path);
		Bitmap source;
		try {
			source = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (source == null)
			throw new IOException("Cannot decode " + path);

		int width = source.getWidth();
		int height = source.getHeight();
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		int keepLong = longSide;
		int keepShort = shortSide;
		if (square) {
			keepLong = shortSide;
		} else if (Math.round(shortSide * ratio) < longSide) {
			keepLong = Math.round(shortSide * ratio);
		} else if (Math.round(longSide / ratio) < shortSide) {
			keepShort = Math.round(longSide / ratio);
		}
		int cropWidth = width >= height ? keepLong : keepShort;
		int cropHeight = width >= height ? keepShort : keepLong;

		Matrix matrix = new Matrix();
		if (flip)
			matrix.postScale(-1, 1);
		matrix.postRotate(degrees);

		Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight, matrix, true);
		if (result != source)
			source.recycle();

		OutputStream out = new FileOutputStream(path);
		try {
			result.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
			result.recycle();
		}
	}
}
