/*
 * binds twelve bitmaps as textures for a caller-supplied fragment shader, each slot having its own
 * coordinate attribute, texture unit and sampler uniform. The generated vertex shader forwards
 * inputTextureCoordinate2 through inputTextureCoordinate13 to varyings textureCoordinate2 through
 * textureCoordinate13, and the fragment shader samples inputImageTexture2 through
 * inputImageTexture13. Bitmaps go in through setBitmap, which defers the GL upload; onInit
 * resolves the per-slot locations once the program is linked, and onDrawArraysPre binds textures,
 * samplers and coordinates before every draw. Slot k pairs with name suffix k + 2 and unit k + 3,
 * so slot 11 uses inputImageTexture13 on GL_TEXTURE14.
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

public class GPUImageMultiple12InputFilter extends GPUImageFilter
{
    /**
     * every per-slot array uses this size; loop variable i spans 2 to 13, naming shader suffixes,
     * with i - 2 as the slot.
     */
    private final static int bitmapCount = 12;

    public int[] filterTextureCoordinateAttribute = new int[bitmapCount];
    public int[] filterInputTextureUniform = new int[bitmapCount];
    /**
     * -1 means no texture yet; only a slot at -1 gets uploaded.
     */
    public int[] filterSourceTexture = new int[bitmapCount];

    /**
     * filled by setRotation, read by onDrawArraysPre each draw.
     */
    private ByteBuffer mTextureCoordinatesBuffer[] = new ByteBuffer[bitmapCount];

    /**
     * remembered so onInit can upload bitmaps given before init.
     */
    private Bitmap mBitmap[] = new Bitmap[bitmapCount];

    public GPUImageMultiple12InputFilter(final String vertexShader, final String fragmentShader)
    {
        super(vertexShader, fragmentShader);
        for(int i=0; i<bitmapCount; i++)
            filterSourceTexture[i]= -1;
        // creates all twelve coordinate buffers up front so none is null at draw time.
        setRotation(Rotation.NORMAL, false, false);
    }

	/**
	 * declarations and copies are generated for suffixes 2 to 13; suffix 13 yields
	 * textureCoordinate13 = inputTextureCoordinate13.xy.
	 */
	private static String getVertextShader()
	{
		String VERTEX_SHADER = "" +
				"attribute vec4 position;\n"
				+ "attribute vec4 inputTextureCoordinate;\n"
				+ "varying vec2 textureCoordinate;\n"
				+ "uniform float iGlobalTime;\n";
                
		int index = 2;		
		
		while (index < bitmapCount + 2)
		{
			VERTEX_SHADER += "attribute vec4 inputTextureCoordinate" + index + ";\n";
			VERTEX_SHADER += "varying vec2 textureCoordinate" + index + ";\n";
			index++;
		}
		
		VERTEX_SHADER += 
				"void main()\n{\n"
				+ "    gl_Position = position;\n"
				+ "    textureCoordinate = inputTextureCoordinate.xy;\n";
		
		// same range as the declaring loop; a mismatch would assign an undeclared varying and
		// break compilation.
		index = 2;
		
		while (index < bitmapCount + 2)
		{
			VERTEX_SHADER += "    textureCoordinate" + index + " = inputTextureCoordinate" + index
					+ ".xy;\n";
			
			index++;
		}
		
		VERTEX_SHADER += "}";
		
		return VERTEX_SHADER;
	}
	
	public GPUImageMultiple12InputFilter(final String fragmentShader)
	{
		this(getVertextShader(), fragmentShader);
		// regenerates identical text solely for logging.
		Log.d("VertextShader", getVertextShader());
	}

    @Override
    public void onInit()
    {
        super.onInit();

        // needs the linked program from super.onInit; names absent from the program come back as
        // -1.
        for(int i=2; i<bitmapCount+2; i++)
        {
	        filterTextureCoordinateAttribute[i-2] = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate" + i);
	        filterInputTextureUniform[i-2] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + i);
	
	        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute[i-2]);
	        
	        // the second queued upload is skipped by the -1 check if the first already ran.
	        if(mBitmap[i-2] != null) {
                setBitmap(mBitmap[i-2], i-2);
            }
        }
    }

    /**
     * index must be 0 to 11; the array store fails otherwise.
     */
    public void setBitmap(final Bitmap bitmap, int index)
    {
        mBitmap[index] = bitmap;

        runOnDraw(new Runnable()
        {
            @Override
            public void run() 
            {
            	// repeat calls for a loaded slot change mBitmap only; the texture stays until
            	// onDestroy.
            	if(filterSourceTexture[index] == -1)
            	{
            		// activates the slot's unit, GL_TEXTURE3 plus the slot, before loading.
            		GLES20.glActiveTexture(getTextureIdByIndex(index));
            		filterSourceTexture[index] = OpenGlUtils.loadTexture(bitmap, -1, false);
            	}
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        for(int i=2; i<bitmapCount+2; i++)
        {
            // -1 in an unused slot is ignored by glDeleteTextures; resetting lets setBitmap
            // reload.
            GLES20.glDeleteTextures(1, new int[]{filterSourceTexture[i-2]}, 0);
            filterSourceTexture[i-2] = -1;
        }
    }

    @Override
    protected void onDrawArraysPre()
    {
        // re-enables every slot's coordinate array on each draw.
        for(int i=2; i<bitmapCount+2; i++)
        {
	        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute[i-2]);
        }

        for(int i=2; i<bitmapCount+2; i++) {

            // each texture is bound to its own unit, matching the sampler value i + 1
            GLES20.glActiveTexture(getTextureIdByIndex(i-2));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture[i-2]);
            GLES20.glUniform1i(filterInputTextureUniform[i-2], i + 1);
            // the buffer's position is the start offset GL uses, so it is reset to 0.
            mTextureCoordinatesBuffer[i-2].position(0);
        }

        for(int i=2; i<bitmapCount+2; i++){
            // two tightly packed floats per vertex.
            GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute[i-2],
                    2, GLES20.GL_FLOAT, false, 0, mTextureCoordinatesBuffer[i-2]);
        }
    }

    /**
     * same coordinates for all slots: 32 bytes = 8 floats = four x, y pairs; more would overflow
     * on put.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical)
    {
        for(int i=2; i<bitmapCount+2; i++){
            float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
            FloatBuffer fBuffer = bBuffer.asFloatBuffer();
            fBuffer.put(buffer);
            // affects the float view only; the stored byte buffer keeps position 0.
            fBuffer.flip();
            mTextureCoordinatesBuffer[i-2] = bBuffer;
        }
    }
    
    /**
     * slot n gives GL_TEXTURE(n + 3) for n 0 to 13, otherwise -1.
     */
    public int getTextureIdByIndex(int index)
    {
		int textureId = -1;
		switch (index)
		{
			case 0:
				textureId = GLES20.GL_TEXTURE3;
				break;
			case 1:
				textureId = GLES20.GL_TEXTURE4;
				break;
			case 2:
				textureId = GLES20.GL_TEXTURE5;
				break;
			case 3:
				textureId = GLES20.GL_TEXTURE6;
				break;
			case 4:
				textureId = GLES20.GL_TEXTURE7;
				break;
			case 5:
				textureId = GLES20.GL_TEXTURE8;
				break;
			case 6:
				textureId = GLES20.GL_TEXTURE9;
				break;
			case 7:
				textureId = GLES20.GL_TEXTURE10;
				break;
			case 8:
				textureId = GLES20.GL_TEXTURE11;
				break;
			case 9:
				textureId = GLES20.GL_TEXTURE12;
				break;
			case 10:
				textureId = GLES20.GL_TEXTURE13;
				break;
			case 11:
				textureId = GLES20.GL_TEXTURE14;
				break;
			case 12:
				textureId = GLES20.GL_TEXTURE15;
				break;
			case 13:
				textureId = GLES20.GL_TEXTURE16;
				break;
		}
    	return textureId;
    }

}
