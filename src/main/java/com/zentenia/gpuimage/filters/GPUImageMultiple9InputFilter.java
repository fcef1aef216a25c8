/*
 * Runs a GPUImageFilter whose fragment shader reads nine extra bitmaps next to the main input. A
 * bitmap passed to setBitmap is kept and uploaded later on the draw thread. onInit resolves the
 * per-input attribute and sampler locations and queues uploads again for bitmaps set before init.
 * onDrawArraysPre binds each texture to a separate unit and feeds each coordinate attribute from a
 * buffer that setRotation built, which is why the constructor calls setRotation. onDestroy frees
 * the textures and returns their slots to -1.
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

public class GPUImageMultiple9InputFilter extends GPUImageFilter {
	/**
	 * Slot k matches shader names ending in k + 2 and texture unit k + 3.
	 */
	private final static int bitmapCount = 9;
	public int[] filterTextureCoordinateAttribute = new int[bitmapCount];
	public int[] filterInputTextureUniform = new int[bitmapCount];

	/**
	 * Holds -1 until a texture is uploaded; the -1 check in setBitmap's runnable keeps a slot from
	 * being uploaded twice.
	 */
	public int[] filterSourceTexture = new int[bitmapCount];
	private ByteBuffer[] mTextureCoordinatesBuffer = new ByteBuffer[bitmapCount];
	private Bitmap[] mBitmap = new Bitmap[bitmapCount];

	public GPUImageMultiple9InputFilter(final String vertexShader, final String fragmentShader) {
		super(vertexShader, fragmentShader);
		for (int i = 0; i < bitmapCount; i++) {
			filterSourceTexture[i] = -1;
		}
        // Every slot needs a coordinate buffer before the first draw, or onDrawArraysPre would hit
        // a null entry.
        setRotation(Rotation.NORMAL, false, false);
	}

	/**
	 * The generated shader declares inputTextureCoordinate2 through inputTextureCoordinate10 and
	 * forwards each to its own varying.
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

	public GPUImageMultiple9InputFilter(final String fragmentShader) {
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

			// Queues the upload again for a bitmap given before init, so the texture appears once
			// the program is built.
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
                        // Once a slot holds a texture, a new bitmap for it is kept in mBitmap but
                        // not uploaded until onDestroy sets the slot back to -1.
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
		// Resetting to -1 after deletion lets a later onInit upload the stored bitmaps again.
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
			// The sampler gets i + 1, the same unit number that getTextureIdByIndex(i - 2)
			// activated: i = 2 uses GL_TEXTURE3 and 3, and i = 10 uses GL_TEXTURE11 and 11.
			GLES20.glUniform1i(filterInputTextureUniform[i - 2], i + 1);
			mTextureCoordinatesBuffer[i - 2].position(0);
		}

		for (int i = 2; i < bitmapCount + 2; i++) {
			// Each attribute reads two floats per vertex, tightly packed, from its slot's rewound
			// buffer.
			GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute[i - 2], 2, GLES20.GL_FLOAT, false, 0,
					mTextureCoordinatesBuffer[i - 2]);
		}
	}

	public void setRotation(final Rotation rotation,
							   final boolean flipHorizontal, final boolean flipVertical) {

		for (int i = 2; i < bitmapCount + 2; i++) {
			float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
			// Eight floats of 4 bytes each give one x, y pair for each of four vertices. Native
			// byte order lets GL read them as is.
			ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
			FloatBuffer fBuffer = bBuffer.asFloatBuffer();
			fBuffer.put(buffer);
			fBuffer.flip();
			mTextureCoordinatesBuffer[i - 2] = bBuffer;
		}
	}

	/**
	 * Maps index to GL_TEXTURE(index + 3), so index 8 gives GL_TEXTURE11; indexes without a case
	 * return -1.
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
		}
		return id;
	}
}
