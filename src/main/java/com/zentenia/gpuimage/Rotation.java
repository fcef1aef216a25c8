package com.zentenia.gpuimage;

/**
 * Clockwise turn of the picture on the screen, in steps of 90 degrees (the ordinal times 90).
 */
public enum Rotation {
	NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
