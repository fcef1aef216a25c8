package com.zentenia.gallery;

import android.content.Context;
import android.net.Uri;

/**
 * Copies picked images into a folder.
 */
public class ImageLoader {

	private final String folderPath;

	public ImageLoader(String folderPath) {
		this.folderPath = folderPath;
	}

	/** Starts the copy; the listener hears of it on the main thread. */
	public void load(Context context, Uri uri, ImageLoadTask.OnCompleteListener listener) {
		new ImageLoadTask(context.getContentResolver(), uri, folderPath, listener).execute();
	}
}
