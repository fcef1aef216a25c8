package com.zentenia.gpuimage.filters;

import android.opengl.GLES20;

import com.zentenia.gpuimage.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Draws a texture through a vertex and a fragment shader; the no-argument filter shows the
 * picture unchanged. init, onDraw and destroy run on the thread whose GL context draws the
 * filter; work from other threads is queued with runOnDraw.
 */
public class GPUImageFilter {
	public static final String NO_FILTER_VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"varying vec2 textureCoordinate;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";

	public static final String NO_FILTER_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}";

	private final Queue<Runnable> mRunOnDraw = new ConcurrentLinkedQueue<Runnable>();
	private final String mVertexShader;
	private final String mFragmentShader;
	/** iGlobalTime counts the seconds from here. */
	private final long mStartTime = System.nanoTime();
	private int mGLProgId;
	private int mGLAttribPosition;
	private int mGLUniformTexture;
	private int mGLAttribTextureCoordinate;
	private int mGLUniformGlobalTime;
	private boolean mIsInitialized;

	public GPUImageFilter() {
		this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
	}

	public GPUImageFilter(final String vertexShader, final String fragmentShader) {
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
	}

	public void init() {
		onInit();
		mIsInitialized = true;
	}

	/** Builds the program and looks up the inputs every filter shares. */
	public void onInit() {
		mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
		mGLUniformGlobalTime = GLES20.glGetUniformLocation(mGLProgId, "iGlobalTime");
	}

	public void destroy() {
		mIsInitialized = false;
		GLES20.glDeleteProgram(mGLProgId);
		onDestroy();
	}

	public void onDestroy() {
	}

	/**
	 * Runs the queued tasks, then draws textureId (on unit 0) over the quad. iGlobalTime gets the
	 * seconds since the filter was created, on every draw.
	 */
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
		Runnable task;
		while ((task = mRunOnDraw.poll()) != null) {
			task.run();
		}
		GLES20.glUseProgram(mGLProgId);
		GLES20.glUniform1f(mGLUniformGlobalTime, (float) ((System.nanoTime() - mStartTime) / 1e9));

		cubeBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribPosition);
		textureBuffer.position(0);
		GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(mGLUniformTexture, 0);

		onDrawArraysPre();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(mGLAttribPosition);
		GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
	}

	/** Called with the program in use and the input bound, right before the quad is drawn. */
	protected void onDrawArraysPre() {
	}

	/** Queues a task for the start of the next onDraw, on the drawing thread. */
	protected void runOnDraw(final Runnable runnable) {
		mRunOnDraw.add(runnable);
	}

	public int getProgram() {
		return mGLProgId;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}
}
