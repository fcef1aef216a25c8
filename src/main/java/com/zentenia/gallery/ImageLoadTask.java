package com.zentenia.gallery;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the image behind a content uri into the folder as a new file, off the main thread.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, String> {

	public interface OnCompleteListener {
		void onStartLoad();

		/** uri is the path of the copied file. */
		void onBitmapReady(String uri);

		void onBitmapLoadError(String uri, boolean isOOM, String message);
	}

	private final ContentResolver resolver;
	private final Uri uri;
	private final String folderPath;
	private final OnCompleteListener listener;
	private boolean isOOM;
	private String errorMessage;

	public ImageLoadTask(ContentResolver resolver, Uri uri, String folderPath, OnCompleteListener listener) {
		this.resolver = resolver;
		this.uri = uri;
		this.folderPath = folderPath;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStartLoad();
	}

	/** Returns the new file's path, or null when the copy failed. */
	@Override
	protected String doInBackground(Void... params) {
		File file = new File(folderPath, System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = resolver.openInputStream(uri);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return file.getAbsolutePath();
		} catch (OutOfMemoryError e) {
			isOOM = true;
			errorMessage = String.valueOf(e);
		} catch (Exception e) {
			errorMessage = String.valueOf(e);
		}
		file.delete();
		return null;
	}

	@Override
	protected void onPostExecute(String path) {
		if (path != null)
			listener.onBitmapReady(path);
		else
			listener.onBitmapLoadError(uri.toString(), isOOM, errorMessage);
	}
}
