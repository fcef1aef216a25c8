package com.zentenia.gpuimage.filters;

import android.content.Context;

/**
 * Makes the filter for each of the app's filter types.
 */
public class GPUImageFilterTools {

	public enum FilterType {
		NO_FILTER, NIGHTCAMERA1, NIGHTCAMERA2, NIGHTCAMERA3, NIGHTCAMERA4, NIGHTCAMERA5
	}

	private GPUImageFilterTools() {
	}

	/** NO_FILTER gives the plain pass-through filter; the night filters come without layers. */
	public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
		switch (type) {
		case NIGHTCAMERA1:
			return new GPUImageNightCamera1Filter();
		case NIGHTCAMERA2:
			return new GPUImageNightCamera2Filter();
		case NIGHTCAMERA3:
			return new GPUImageNightCamera3Filter();
		case NIGHTCAMERA4:
			return new GPUImageNightCamera4Filter();
		case NIGHTCAMERA5:
			return new GPUImageNightCamera5Filter();
		default:
			return new GPUImageFilter();
		}
	}
}
