package com.zentenia.core;

/**
 * The camera presets of preset.json, in file order.
 */
public class Presets {

	private final Preset[] cameraPresets;

	public Presets(Preset[] cameraPresets) {
		this.cameraPresets = cameraPresets;
	}

	public Preset[] getCameraPresets() {
		return cameraPresets;
	}
}
