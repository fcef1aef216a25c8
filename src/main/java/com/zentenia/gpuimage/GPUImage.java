package com.zentenia.gpuimage;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.zentenia.gpuimage.filters.GPUImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the camera preview through a filter on a GLSurfaceView, and saves pictures through the
 * same filter.
 */
public class GPUImage {

	/** Answers on the main thread after saveToPictures. */
	public interface OnPictureSavedListener {
		void onPictureSaved(String uri);

		void onPictureSaveFailed(Throwable th);
	}

	/**
	 * CUBE upside down. glReadPixels returns the bottom row first, so the off-screen picture is
	 * drawn upside down to be read back upright, layers included.
	 */
	private static final float[] CUBE_UPSIDE_DOWN = {
			-1.0f, 1.0f,
			1.0f, 1.0f,
			-1.0f, -1.0f,
			1.0f, -1.0f,
	};

	private final Handler mMainHandler;
	private final GPUImageRenderer mRenderer;
	private GLSurfaceView mGlSurfaceView;
	private GPUImageFilter mFilter;
	private Camera mCamera;
	private Bitmap mCurrentBitmap;

	public GPUImage(final Context context) {
		mMainHandler = new Handler(context.getMainLooper());
		mFilter = new GPUImageFilter();
		mRenderer = new GPUImageRenderer(mFilter);
	}

	public static boolean supportsOpenGLES2(final Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	public void setGLSurfaceView(final GLSurfaceView view) {
		mGlSurfaceView = view;
		mGlSurfaceView.setEGLContextClientVersion(2);
		mGlSurfaceView.setRenderer(mRenderer);
	}

	public void setFilter(final GPUImageFilter filter) {
		mFilter = filter;
		mRenderer.setFilter(filter);
	}

	/**
	 * Starts the camera's preview and sends its frames to the renderer, turned clockwise by
	 * degrees plus rotation and mirrored by the flips. Drawing goes back to continuous, since a
	 * capture may have left it on demand.
	 */
	public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
			final boolean flipVertical, final Rotation rotation) throws IOException {
		mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mRenderer.setRotation(Rotation.values()[(degrees / 90 + rotation.ordinal()) % 4],
				flipHorizontal, flipVertical);
		SurfaceTexture surfaceTexture = new SurfaceTexture(GPUImageRenderer.SURFACE_TEXTURE_NAME);
		camera.setPreviewTexture(surfaceTexture);
		camera.setPreviewCallback(mRenderer);
		camera.startPreview();
		mRenderer.setSurfaceTexture(surfaceTexture);
		mCamera = camera;
	}

	public boolean isPreviewStarted() {
		return mCamera != null;
	}

	/** Stops the frames and the preview; the caller still releases the camera. */
	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera = null;
		}
		mRenderer.setSurfaceTexture(null);
	}

	/**
	 * On a new thread, draws the bitmap through the current filter off screen and writes it as a
	 * JPEG to folderName/fileName. The listener gets the file's path, or what went wrong (also for
	 * a null bitmap), on the main thread. The filtered picture is kept until deleteImage.
	 */
	public void saveToPictures(final Bitmap bitmap, final String folderName, final String fileName,
			final OnPictureSavedListener listener) {
		final GPUImageFilter filter = mFilter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap result = renderThroughFilter(bitmap, filter);
					new File(folderName).mkdirs();
					final File file = new File(folderName, fileName);
					FileOutputStream out = new FileOutputStream(file);
					try {
						if (!result.compress(Bitmap.CompressFormat.JPEG, 100, out))
							throw new IOException("JPEG encoding failed: " + file);
					} finally {
						out.close();
					}
					mCurrentBitmap = result;
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onPictureSaved(file.getAbsolutePath());
						}
					});
				} catch (final Throwable th) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onPictureSaveFailed(th);
						}
					});
				}
			}
		}).start();
	}

	/** Frees the filtered picture kept from the last saveToPictures. */
	public void deleteImage() {
		if (mCurrentBitmap != null) {
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}
	}

	/**
	 * Draws the bitmap through the filter into a pbuffer of its size and reads it back. The
	 * context shares the preview's GL objects, so a filter set up there is drawn as it is; a filter
	 * not set up yet is set up here and destroyed again.
	 */
	private Bitmap renderThroughFilter(final Bitmap bitmap, final GPUImageFilter filter) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		EGLConfig[] configs = new EGLConfig[1];
		EGL14.eglChooseConfig(display, new int[] {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_NONE }, 0, configs, 0, 1, new int[1], 0);
		EGLContext context = EGL14.eglCreateContext(display, configs[0], mRenderer.getEglContext(),
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
				new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		try {
			if (!EGL14.eglMakeCurrent(display, surface, surface, context))
				throw new IllegalStateException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));

			boolean setUpHere = !filter.isInitialized();
			if (setUpHere)
				filter.init();
			GLES20.glViewport(0, 0, width, height);
			int textureId = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
			filter.onDraw(textureId, OpenGlUtils.asFloatBuffer(CUBE_UPSIDE_DOWN), OpenGlUtils.asFloatBuffer(
					TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)));
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
			if (setUpHere)
				filter.destroy();

			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			result.copyPixelsFromBuffer(pixels);
			return result;
		} finally {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
		}
	}
}
