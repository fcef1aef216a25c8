/*
 * Drives a GPUImageFilter whose shader samples sixteen extra bitmaps besides its main input.
 * setBitmap stores each bitmap and queues its upload to a GL texture on the draw thread. onInit
 * looks up each extra input's attribute and sampler, and re-queues uploads for bitmaps stored
 * earlier. Before each draw, onDrawArraysPre binds every texture to its own unit and points each
 * coordinate attribute at a buffer from setRotation, which the constructor calls so the buffers
 * exist before any draw.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.zentenia.gpuimage.OpenGlUtils;
import com.zentenia.gpuimage.Rotation;
import com.zentenia.gpuimage.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GPUImageMultiple19InputFilter extends GPUImageFilter {
	/**
	 * Slot k maps to shader names with suffix k + 2 and to texture unit k + 3.
	 */
	private final static int bitmapCount = 16;
	public int[] filterTextureCoordinateAttribute = new int[bitmapCount];
	public int[] filterInputTextureUniform = new int[bitmapCount];

	/**
	 * GL texture name per slot, -1 while nothing is uploaded; setBitmap uploads only into a slot
	 * that holds -1.
	 */
	public int[] filterSourceTexture = new int[bitmapCount];
	private ByteBuffer[] mTextureCoordinatesBuffer = new ByteBuffer[bitmapCount];
	private Bitmap[] mBitmap = new Bitmap[bitmapCount];

	public GPUImageMultiple19InputFilter(final String vertexShader, final String fragmentShader) {
		super(vertexShader, fragmentShader);
		for (int i = 0; i < bitmapCount; i++) {
			filterSourceTexture[i] = -1;
		}
		// Fills every coordinate buffer so onDrawArraysPre never reads a null entry.
		setRotation(Rotation.NORMAL, false, false);
	}

	/**
	 * Each extra coordinate attribute is copied straight into a matching varying; with 16 slots
	 * the names run from inputTextureCoordinate2 to inputTextureCoordinate17.
	 */
	private static String getVertextShader() {
		String VERTEX_SHADER = "attribute vec4 position;\n" +
				"attribute vec4 inputTextureCoordinate;\n" +
				"varying vec2 textureCoordinate;\n" +
				"uniform float iGlobalTime;\n";
		for (int i = 2; i < bitmapCount + 2; i++) {
			VERTEX_SHADER += "attribute vec4 inputTextureCoordinate" + i + ";\n";
			VERTEX_SHADER += "varying vec2 textureCoordinate" + i + ";\n";
		}
		VERTEX_SHADER += "void main()\n" +
				"{\n" +
				"    gl_Position = position;\n" +
				"    textureCoordinate = inputTextureCoordinate.xy;\n";

		for (int i = 2; i < bitmapCount + 2; i++) {
			VERTEX_SHADER += "    textureCoordinate" + i + " = inputTextureCoordinate" + i + ".xy;\n";
		}
		VERTEX_SHADER += "}";
		return VERTEX_SHADER;
	}

	public GPUImageMultiple19InputFilter(final String fragmentShader) {
		this(getVertextShader(), fragmentShader);
		Log.d("VertextShader", getVertextShader());
	}

	@Override
	public void onInit() {
		super.onInit();

		for (int i = 2; i < bitmapCount + 2; i++) {
			filterTextureCoordinateAttribute[i - 2] = GLES20.glGetAttribLocation(getProgram(),
					"inputTextureCoordinate" + i);
			filterInputTextureUniform[i - 2] = GLES20.glGetUniformLocation(getProgram(),
					"inputImageTexture" + i); // This does assume a name of "inputImageTexture" +
			// i + " for an extra input texture at init time.
			GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute[i - 2]);

			// Re-queues the upload for a bitmap stored before init, so its texture is created once
			// the program exists.
			if (mBitmap[i - 2] != null) {
				setBitmap(mBitmap[i - 2], i - 2);
			}
		}
	}

	public void setBitmap(final Bitmap bitmap, final int index) {
		mBitmap[index] = bitmap;
		runOnDraw(
				new Runnable() {
					@Override
					public void run() {
						// A later bitmap for an index that already has a texture is stored but not
						// uploaded until onDestroy resets the slot to -1.
						if (filterSourceTexture[index] == -1) {
							GLES20.glActiveTexture(getTextureIdByIndex(index));
							filterSourceTexture[index] = OpenGlUtils.loadTexture(bitmap, -1, false);
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Marks each slot empty after deleting it, so a later init uploads again from mBitmap.
		for (int i = 2; i < bitmapCount + 2; i++) {
			GLES20.glDeleteTextures(1, new int[]{
					filterSourceTexture[i - 2]
			}, 0);
			filterSourceTexture[i - 2] = -1;
		}
	}

	@Override
	protected void onDrawArraysPre() {
		for (int i = 2; i < bitmapCount + 2; i++) {
			GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute[i - 2]);
		}
		for (int i = 2; i < bitmapCount + 2; i++) {
			GLES20.glActiveTexture(getTextureIdByIndex(i - 2));
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture[i - 2]);
			// The sampler value i + 1 equals the unit from getTextureIdByIndex(i - 2): i = 2 gives
			// GL_TEXTURE3 and 3, and i = 17 gives GL_TEXTURE18 and 18.
			GLES20.glUniform1i(filterInputTextureUniform[i - 2], i + 1);
			mTextureCoordinatesBuffer[i - 2].position(0);
		}

		for (int i = 2; i < bitmapCount + 2; i++) {
			GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute[i - 2], 2, GLES20.GL_FLOAT, false, 0,
					mTextureCoordinatesBuffer[i - 2]);
		}
	}

	public void setRotation(final Rotation rotation,
							   final boolean flipHorizontal, final boolean flipVertical) {

		for (int i = 2; i < bitmapCount + 2; i++) {
			float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
			// 32 bytes hold eight floats, an x, y pair for each of four vertices, in native order
			// so GL can read them directly. Each slot gets its own buffer, filled with the same
			// rotated coordinates.
			ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
			FloatBuffer fBuffer = bBuffer.asFloatBuffer();
			fBuffer.put(buffer);
			fBuffer.flip();
			mTextureCoordinatesBuffer[i - 2] = bBuffer;
		}
	}

	/**
	 * Returns GL_TEXTURE(index + 3), so index 0 gives GL_TEXTURE3; an index outside the cases
	 * returns -1.
	 */
	public int getTextureIdByIndex(final int index) {
		int id = -1;
		switch (index) {
			case 0:
				id = GLES20.GL_TEXTURE3;
				break;
			case 1:
				id = GLES20.GL_TEXTURE4;
				break;
			case 2:
				id = GLES20.GL_TEXTURE5;
				break;
			case 3:
				id = GLES20.GL_TEXTURE6;
				break;
			case 4:
				id = GLES20.GL_TEXTURE7;
				break;
			case 5:
				id = GLES20.GL_TEXTURE8;
				break;
			case 6:
				id = GLES20.GL_TEXTURE9;
				break;
			case 7:
				id = GLES20.GL_TEXTURE10;
				break;
			case 8:
				id = GLES20.GL_TEXTURE11;
				break;
			case 9:
				id = GLES20.GL_TEXTURE12;
				break;
			case 10:
				id = GLES20.GL_TEXTURE13;
				break;
			case 11:
				id = GLES20.GL_TEXTURE14;
				break;
			case 12:
				id = GLES20.GL_TEXTURE15;
				break;
			case 13:
				id = GLES20.GL_TEXTURE16;
				break;
			case 14:
				id = GLES20.GL_TEXTURE17;
				break;
			case 15:
				id = GLES20.GL_TEXTURE18;
				break;
			case 16:
				id = GLES20.GL_TEXTURE19;
				break;
			case 17:
				id = GLES20.GL_TEXTURE20;
				break;
			case 18:
				id = GLES20.GL_TEXTURE21;
				break;
			case 19:
				id = GLES20.GL_TEXTURE22;
				break;
			case 20:
				id = GLES20.GL_TEXTURE23;
				break;
		}
		return id;
	}
}
