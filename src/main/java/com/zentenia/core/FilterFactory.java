package com.zentenia.core;

/**
 * The one factory of preset filters, handed to PresetParser.
 */
public class FilterFactory {

	private static final FilterFactory instance = new FilterFactory();

	private FilterFactory() {
	}

	public static FilterFactory getInstance() {
		return instance;
	}
}
