package com.zentenia.realtime;

import android.hardware.Camera;

/**
 * Holds the camera that the live preview currently has open, or null when it has none.
 */
public class StaticCameraHolder {

	private static Camera camera;

	public static void setCamera(Camera camera) {
		StaticCameraHolder.camera = camera;
	}
}
