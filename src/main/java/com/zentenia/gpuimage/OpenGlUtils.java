package com.zentenia.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Texture uploads and shader programs. Every call needs a current GL context.
 */
public class OpenGlUtils {
	public static final int NO_TEXTURE = -1;

	private OpenGlUtils() {
	}

	/**
	 * Uploads the bitmap into a new texture when usedTexId is NO_TEXTURE, else into usedTexId,
	 * which must have the bitmap's size. The texture is left bound to the active unit.
	 *
	 * @return the texture name
	 */
	public static int loadTexture(final Bitmap img, final int usedTexId, final boolean recycle) {
		int textureId = usedTexId;
		if (textureId == NO_TEXTURE) {
			textureId = newTexture();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img);
		}
		if (recycle)
			img.recycle();
		return textureId;
	}

	/**
	 * Same as the Bitmap version for RGBA pixels, one int per pixel with red in the lowest byte.
	 */
	public static int loadTexture(final IntBuffer data, final int width, final int height, final int usedTexId) {
		int textureId = usedTexId;
		if (textureId == NO_TEXTURE) {
			textureId = newTexture();
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
		}
		return textureId;
	}

	// Linear and clamped, with no mipmaps, so textures of any size work in GLES 2.
	private static int newTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	/**
	 * Compiles and links the two shaders. A compile or link error is logged and gives 0.
	 */
	public static int loadProgram(final String vertexSource, final String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (vertexShader == 0 || fragmentShader == 0)
			return 0;

		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The program keeps the shaders it needs; they go when it is deleted.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e("OpenGlUtils", "Link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private static int loadShader(final int type, final String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e("OpenGlUtils", "Compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** A direct buffer in native order holding the values, as glVertexAttribPointer needs. */
	public static FloatBuffer asFloatBuffer(final float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
