package com.zentenia.gpuimage;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zentenia.gpuimage.filters.GPUImageFilter;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest camera frame through the current filter. Each NV21 preview frame is turned
 * into RGBA on the camera's callback thread and uploaded at the start of the next draw.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

	/**
	 * Texture name the camera's SurfaceTexture streams into. The SurfaceTexture is made before
	 * the GL context may exist, so onSurfaceCreated claims this name before any texture is
	 * generated, and no filter texture can take it.
	 */
	static final int SURFACE_TEXTURE_NAME = 1;

	private final Queue<Runnable> mRunOnDraw = new ConcurrentLinkedQueue<Runnable>();
	private final FloatBuffer mGLCubeBuffer = OpenGlUtils.asFloatBuffer(TextureRotationUtil.CUBE);
	private volatile FloatBuffer mGLTextureBuffer = OpenGlUtils.asFloatBuffer(
			TextureRotationUtil.getRotation(Rotation.NORMAL, false, false));
	private GPUImageFilter mFilter;
	private volatile EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;

	// GL thread only.
	private int mGLTextureId = OpenGlUtils.NO_TEXTURE;
	private int mTextureWidth;
	private int mTextureHeight;

	// Guarded by this.
	private SurfaceTexture mSurfaceTexture;
	/** The last preview frame as RGBA, one int per pixel. */
	private IntBuffer mGLRgbBuffer;
	private int mFrameWidth;
	private int mFrameHeight;
	private boolean mFrameQueued;

	private final Runnable mUploadFrame = new Runnable() {
		@Override
		public void run() {
			synchronized (GPUImageRenderer.this) {
				mFrameQueued = false;
				if (mGLTextureId != OpenGlUtils.NO_TEXTURE
						&& (mFrameWidth != mTextureWidth || mFrameHeight != mTextureHeight)) {
					GLES20.glDeleteTextures(1, new int[] { mGLTextureId }, 0);
					mGLTextureId = OpenGlUtils.NO_TEXTURE;
				}
				mGLTextureId = OpenGlUtils.loadTexture(mGLRgbBuffer, mFrameWidth, mFrameHeight, mGLTextureId);
				mTextureWidth = mFrameWidth;
				mTextureHeight = mFrameHeight;
			}
		}
	};

	public GPUImageRenderer(final GPUImageFilter filter) {
		mFilter = filter;
	}

	@Override
	public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
		mEglContext = EGL14.eglGetCurrentContext();
		// A new context has none of the old GL objects: destroy resets the filter's texture
		// slots so that init uploads its layers again.
		mFilter.destroy();
		mGLTextureId = OpenGlUtils.NO_TEXTURE;
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, SURFACE_TEXTURE_NAME);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		mFilter.init();
	}

	@Override
	public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(final GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Runnable task;
		while ((task = mRunOnDraw.poll()) != null) {
			task.run();
		}
		if (mGLTextureId != OpenGlUtils.NO_TEXTURE)
			mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer);
		synchronized (this) {
			// Takes the frame off the camera's stream so that the camera keeps sending frames.
			if (mSurfaceTexture != null)
				mSurfaceTexture.updateTexImage();
		}
	}

	/**
	 * Converts the frame to RGBA at once and queues one upload; while an upload is queued, newer
	 * frames only replace the pixels it will upload.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		final Camera.Size size = camera.getParameters().getPreviewSize();
		final boolean queue;
		synchronized (this) {
			if (mGLRgbBuffer == null || mGLRgbBuffer.capacity() != size.width * size.height)
				mGLRgbBuffer = IntBuffer.allocate(size.width * size.height);
			mFrameWidth = size.width;
			mFrameHeight = size.height;
			nv21ToRgba(data, size.width, size.height, mGLRgbBuffer.array());
			queue = !mFrameQueued;
			mFrameQueued = true;
		}
		if (queue)
			runOnDraw(mUploadFrame);
	}

	/**
	 * NV21 is the Y plane followed by interleaved V,U at half resolution. BT.601 in fixed point
	 * (10 fraction bits); each int holds A,B,G,R from high byte to low, so its bytes in native
	 * (little-endian) order are R,G,B,A as GL_RGBA reads them.
	 */
	private static void nv21ToRgba(final byte[] nv21, final int width, final int height, final int[] rgba) {
		final int frameSize = width * height;
		for (int j = 0, p = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, p++) {
				int y = (0xff & nv21[p]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				rgba[p] = 0xff000000 | ((b << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((r >> 10) & 0xff);
			}
		}
	}

	private static int clamp(final int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}

	/** Replaces the filter on the GL thread: the old one is destroyed, the new one initialised. */
	public void setFilter(final GPUImageFilter filter) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GPUImageFilter oldFilter = mFilter;
				mFilter = filter;
				oldFilter.destroy();
				mFilter.init();
			}
		});
	}

	public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
		mGLTextureBuffer = OpenGlUtils.asFloatBuffer(
				TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
	}

	/** Swaps in the camera's SurfaceTexture, or null, and releases the one it had. */
	synchronized void setSurfaceTexture(final SurfaceTexture surfaceTexture) {
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
		mSurfaceTexture = surfaceTexture;
	}

	/** The preview's GL context, or EGL_NO_CONTEXT before its surface was created. */
	EGLContext getEglContext() {
		return mEglContext;
	}

	private void runOnDraw(final Runnable runnable) {
		mRunOnDraw.add(runnable);
	}
}
