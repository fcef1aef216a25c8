package com.zentenia.gpuimage;

/**
 * Corner coordinates for the full-screen quad drawn as a triangle strip: bottom-left,
 * bottom-right, top-left, top-right.
 */
public class TextureRotationUtil {

	/** The quad's vertex positions, covering the whole viewport. */
	public static final float[] CUBE = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};

	// Texture row 0 is the picture's top row, so the screen's top corners take t = 0.
	private static final float[] TEXTURE_NO_ROTATION = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f,
	};

	private static final float[] TEXTURE_ROTATED_90 = {
			1.0f, 1.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			0.0f, 0.0f,
	};

	private static final float[] TEXTURE_ROTATED_180 = {
			1.0f, 0.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 1.0f,
	};

	private static final float[] TEXTURE_ROTATED_270 = {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 0.0f,
			1.0f, 1.0f,
	};

	private TextureRotationUtil() {
	}

	/**
	 * The 8 texture coordinates (four s,t pairs in CUBE's corner order) that show the texture
	 * turned clockwise by rotation. The flips mirror the texture itself before the turn, as the
	 * camera mirrors a front camera's preview before its display rotation.
	 */
	public static float[] getRotation(final Rotation rotation, final boolean flipHorizontal,
			final boolean flipVertical) {
		float[] rotated;
		switch (rotation) {
		case ROTATION_90:
			rotated = TEXTURE_ROTATED_90;
			break;
		case ROTATION_180:
			rotated = TEXTURE_ROTATED_180;
			break;
		case ROTATION_270:
			rotated = TEXTURE_ROTATED_270;
			break;
		default:
			rotated = TEXTURE_NO_ROTATION;
			break;
		}
		float[] coordinates = rotated.clone();
		for (int i = 0; i < coordinates.length; i += 2) {
			if (flipHorizontal)
				coordinates[i] = 1.0f - coordinates[i];
			if (flipVertical)
				coordinates[i + 1] = 1.0f - coordinates[i + 1];
		}
		return coordinates;
	}
}
