package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses preset.json: {"cameras":[{"name":"...","image":"...","productId":"..."}, ...]}, where
 * productId may be left out.
 */
public class PresetParser {

	/** The presets here carry no filters, so the factory is not used yet. */
	public PresetParser(FilterFactory filterFactory) {
	}

	/** Throws JSONException when the text is malformed or a camera lacks its name or image. */
	public Presets parse(String json) throws JSONException {
		JSONArray cameras = new JSONObject(json).getJSONArray("cameras");
		Preset[] presets = new Preset[cameras.length()];
		for (int i = 0; i < presets.length; i++) {
			JSONObject camera = cameras.getJSONObject(i);
			String productId = camera.has("productId") ? camera.getString("productId") : null;
			presets[i] = new Preset(camera.getString("name"), camera.getString("image"), productId);
		}
		return new Presets(presets);
	}
}
