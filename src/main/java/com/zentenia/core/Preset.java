package com.zentenia.core;

/**
 * One camera preset from preset.json.
 */
public class Preset {

	private final String name;
	private final String imageResourceName;
	private final String productId;

	public Preset(String name, String imageResourceName, String productId) {
		this.name = name;
		this.imageResourceName = imageResourceName;
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	/** The name of the preset's drawable resource. */
	public String getImageResourceName() {
		return imageResourceName;
	}

	/** The product that sells this preset, or null when it is free. */
	public String getProductId() {
		return productId;
	}
}
