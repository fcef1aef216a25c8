package com.zentenia.core.opencv;

/**
 * Loads OpenCV's native library.
 */
public class OpenCVLoader {

	/** Returns whether the library could be loaded. */
	public static boolean initDebug() {
		try {
			System.loadLibrary("opencv_java");
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
