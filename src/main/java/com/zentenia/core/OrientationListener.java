package com.zentenia.core;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the device's rotation, rounded to the nearest 90 degrees.
 */
public class OrientationListener extends OrientationEventListener {

	private int rotationDegrees = 0;

	public OrientationListener(Context context, int rate) {
		super(context, rate);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation != ORIENTATION_UNKNOWN)
			rotationDegrees = ((orientation + 45) / 90 * 90) % 360;
	}

	/** 0, 90, 180 or 270; 0 until the first orientation arrives. */
	public int getRotationDegrees() {
		return rotationDegrees;
	}
}
