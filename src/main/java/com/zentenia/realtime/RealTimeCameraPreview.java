/*
 * Runs a full-screen camera preview drawn through a GPUImage filter on a GLSurfaceView, with one
 * of five overlay filters chosen by a stored position. It saves captured or gallery-picked
 * pictures into a photo folder on external storage. onCreate builds the views, the renderer and
 * the filter; onResume opens the camera through the inner CameraLoader and reapplies flash and
 * sound; onPause releases it. The CameraLoader in mCamera is the shared hardware state:
 * createCamera and releaseCamera swap it under a lock on the activity, and most handlers check it
 * for null first. Captures and gallery picks both release the camera before GPUImage saves the
 * file, then rotate or crop the saved image and reopen the preview through startNextActivity.
 */
package com.zentenia.realtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quatalia.nightcamera.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.ad.Banner;
import com.zentenia.camera.AppSettings;
import com.zentenia.camera.BaseCameraPreviewActivity;
import com.zentenia.core.ActionCallback;
import com.zentenia.core.OrientationListener;
import com.zentenia.core.Utils;
import com.zentenia.core.opencv.OpenCVLoader;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.gallery.ImageLoader;
import com.zentenia.gpuimage.GPUImage;
import com.zentenia.gpuimage.Rotation;
import com.zentenia.gpuimage.filters.GPUImageFilter;
import com.zentenia.gpuimage.filters.GPUImageFilterTools;
import com.zentenia.gpuimage.filters.GPUImageNightCamera1Filter;
import com.zentenia.gpuimage.filters.GPUImageNightCamera2Filter;
import com.zentenia.gpuimage.filters.GPUImageNightCamera3Filter;
import com.zentenia.gpuimage.filters.GPUImageNightCamera4Filter;
import com.zentenia.gpuimage.filters.GPUImageNightCamera5Filter;
import com.zentenia.realtime.utils.CameraHelper;
import com.zentenia.ui.FlashGatesAnimator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles its own button clicks and, as ImageLoadTask.OnCompleteListener, receives the gallery
 * image loaded after a SELECT_PHOTO result.
 */
public class RealTimeCameraPreview extends Activity implements View.OnClickListener, ImageLoadTask.OnCompleteListener {

	/**
	 * One field per overlay filter type; switchCameraFilter builds only the one matching
	 * cameraPosition.
	 */
	GPUImageNightCamera1Filter nightCamera1Filter;
	GPUImageNightCamera2Filter nightCamera2Filter;
	GPUImageNightCamera3Filter nightCamera3Filter;
	GPUImageNightCamera4Filter nightCamera4Filter;
	GPUImageNightCamera5Filter nightCamera5Filter;
	private GPUImage mGPUImage;
	private OrientationListener orientationEventListener;
	/**
	 * Request code matched in onActivityResult, where a returned Uri is added to selectedImages.
	 */
	public final static int CROP = 4;

	/**
	 * Preference key for the id of the camera to open; the rotate button advances it and
	 * createCamera reads it, defaulting to defCamera.
	 */
	private static final String CAMERA_VIEW = "com.zentenia.nightcamera.camera_view";
	/**
	 * Preference key under which switchCameraFilter stores cameraPosition.
	 */
	private static final String LAST_USED_CAMERA = "last_used_camera";

	/**
	 * Picture size chosen by getBestPictureSize in setUpCamera, possibly overwritten in place for
	 * some device models.
	 */
	private Camera.Size bestPictureSize;

	/**
	 * Flash states cycled by drawFlashControl; getFlashMode maps them to Camera.Parameters flash
	 * strings.
	 */
	private final static int FLASH_AUTO = 0;
	private final static int FLASH_ON = 1;
	private final static int FLASH_OFF = 2;

	/**
	 * Index 0 to 4 of the overlay filter; any other value falls back to no filter and is reset to
	 * 0.
	 */
	private int cameraPosition = 0;
    private final static int SOUND_OFF = 0;
    private final static int SOUND_ON = 1;

    /**
     * Id of the camera whose setup last completed; rotatePhoto uses it to decide whether to mirror
     * the saved file.
     */
    private int currentCameraId;


	private ImageButton photoButton;
	private ImageButton rotateButton;
	private String imageFilePath;
	private int defCamera = 0;
	/**
	 * File Uris of images saved or picked since the gallery button last cleared the list;
	 * onActivityResult compares its size with getPicturesCount.
	 */
	private List<Uri> selectedImages = new ArrayList<Uri>();
	private static final int SELECT_PHOTO = 1;

	/**
	 * Current flash and sound choices, kept across camera reopens and reapplied in onResume;
	 * flash_mode is also reapplied after switching cameras.
	 */
	private int flash_mode = FLASH_AUTO;
	private int sound_mode = SOUND_ON;


	private static final int DIALOG_CAMERA_ERROR = 1;
	/**
	 * Photo folder name from resources, set in onCreate and used to build every save path under
	 * external storage.
	 */
	private static String folderName;

	GLSurfaceView gl;
	private FlashGatesAnimator gatesFlashAnimator;
	
	/**
	 * Listener told about the shutter moment when sound is enabled; shutterCallback checks it for
	 * null.
	 */
	ActionCallback<byte[]> shutterCallback_;
	private GPUImageFilter mFilter;
	private CameraHelper mCameraHelper;
	private CameraLoader mCamera;
	/**
	 * Decides whether takePicture passes shutterCallback to the camera; set through
	 * setShutterSound.
	 */
	boolean shutterEnabled_ = true;
	/** True from onResume to onPause. */
	private boolean resumed;
	int volume_ = -1;
    

	/**
	 * Starts the analytics session, reports missing OpenGL ES 2 support only once because the
	 * stored flag stays set, then either hides the ad view or loads an ad into it. The
	 * interstitial banner is shown only on the first onStart of this activity instance.
	 */
	public void onStart() {
		super.onStart();

        FlurryAgent.onStartSession(this, getString(com.smsbackupandroid.lib.R.string.flurryApiKey));
        
		boolean reported = SettingsHelper.getBoolean(this, "OPENGL_REPORETED", false);

		if (!reported && mGPUImage != null && !mGPUImage.supportsOpenGLES2(this)) {
			Log.e("Life", "GL20_Unsupported");
			FlurryAgent.logEvent("GL20_Unsupported");
			SettingsHelper.setBoolean(this, "OPENGL_REPORETED", true);
		}
		if (isAdsHidden()) {
			View v = getAdView();
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		} else {
            AdView adView = getAdView();
            if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }

        }
        
        if(!bannerAlreadyShown ){
			Banner.show(this);
			Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
			bannerAlreadyShown = true;
		}
        
	}
	/**
	 * Initialised at construction, so it starts false for every new activity instance, for example
	 * after the activity is recreated.
	 */
	private boolean bannerAlreadyShown = false;

	/**
	 * Ads are hidden if any one condition holds: ads disabled in resources, a package name
	 * containing "full", the trial period, an API level below Honeycomb, or at least one stored
	 * product id.
	 */
	public boolean isAdsHidden() {
		return !getResources().getBoolean(R.bool.show_ads) || isFullVersion() || MarketingHelper.isTrialPeriod(this)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || getProductIds().size() > 0;
	}

	/**
	 * Reads ProductIdsCount, then keys productId0 up to productId(count - 1); a missing key still
	 * adds an empty string, so the list size equals the stored count, and a count of 0 gives an
	 * empty list.
	 */
	public List<String> getProductIds() {
		SharedPreferences sPref = getSharedPreferences("productIds", MODE_PRIVATE);
		List<String> productIds = new ArrayList<String>();
		int count = sPref.getInt("ProductIdsCount", 0);
		for (int i = 0; i < count; i++) {
			String productId = sPref.getString("productId" + i, "");
			productIds.add(productId);
		}
		return productIds;
	}
	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}
	private AdView getAdView() {
		return (AdView) findViewById(R.id.adView);
	}

	public void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {

        Log.e("Life", "onCreate");     
		folderName = getString(R.string.photoFolder);
		// The photo folder is created before anything else so later saves can write into it;
		// mkdirs leaves an existing folder as it is.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
		mediaStorageDir.mkdirs();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_preview_realtime);

	    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		photoButton = (ImageButton) findViewById(R.id.btn_photo);
		rotateButton = (ImageButton) findViewById(R.id.btn_rotate_camera);

		photoButton.setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		findViewById(R.id.btn_change_flash_settings).setOnClickListener(this);
        findViewById(R.id.btn_turn_on_sound).setOnClickListener(this);

        mGPUImage = new GPUImage(this);


		gl = (GLSurfaceView) findViewById(R.id.surfaceView);
		// Asks the view to keep its EGL context across the gl.onPause call in onPause; the method
		// exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				gl.setPreserveEGLContextOnPause(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// GPUImage renders into this view from now on; the camera is attached to it later, in
		// setUpCamera.
		mGPUImage.setGLSurfaceView(gl);


		mCameraHelper = new CameraHelper(this);

		rotateButton.setOnClickListener(this);
		// Switching cameras needs both a front and a back camera, so the rotate button is hidden
		// otherwise.
		if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera())
			rotateButton.setVisibility(View.GONE);

		gatesFlashAnimator = new FlashGatesAnimator(this, R.id.flashGate, 150);
		
		// The filter is built once, here, from the last stored position; no other method of this
		// class calls switchCameraFilter.
		cameraPosition = SettingsHelper.getInt(getApplicationContext(), LAST_USED_CAMERA, 0);
		switchCameraFilter(cameraPosition);
		
		// The orientation listener supplies getRotationDegrees for rotating saved photos; it is
		// enabled only when the device can report orientation.
		orientationEventListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);

        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable();
	}

	/**
	 * Resumes the GL view first, then opens the camera. An exception from opening the camera
	 * escapes createCamera because getCameraInstance runs outside setUpCamera's try; the loader is
	 * then released, the thread waits one second and creation is tried once more, and a second
	 * failure shows the camera error dialog.
	 */
	protected void onResume() {
		super.onResume();
		resumed = true;
		gl.onResume();
        Log.e("Life", "onResume");
        FlurryAgent.logEvent("RT_OnResume");
 		try {
			createCamera();
		} catch (RuntimeException e) {
            FlurryAgent.logEvent("RuntimeException");
			// mCamera was assigned before the failing open, so it has to be cleared here or the
			// retry's createCamera would see a loader and skip creation.
			releaseCamera();
			e.printStackTrace();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ee) {
				e.printStackTrace();
			}

            FlurryAgent.logEvent("RT_OnSleep");
			try {
				createCamera();
			} catch (Exception ex) {
				releaseCamera();
				ex.printStackTrace();
				new ExceptionHandler(ex, "RT_CreateCameraError");
                FlurryAgent.logEvent("RT_CreateCameraError");
				showDialog(DIALOG_CAMERA_ERROR);
			}

		}
		
		// A newly opened camera carries its own parameters, so the chosen flash mode is written
		// again; any failure in this block releases the camera and finishes the activity.
		try {
			swithFlashModeTo(flash_mode);
			switchSoundModeTo(sound_mode);

			// Re-enables the buttons that a capture disabled, since startNextActivity reaches this
			// method after each save.
			photoButton.setEnabled(true);
			rotateButton.setEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
            FlurryAgent.logEvent("RT_OnResumeException");
			releaseCamera();
			finish();
		} 

	}


	/**
	 * Releases the camera on every pause and clears resumed, so a save that finishes later leaves
	 * reopening the camera to the next onResume.
	 */
	protected void onPause() {
		super.onPause();
		resumed = false;
		releaseCamera();
        Log.e("Life", "onPause");
        FlurryAgent.logEvent("RT_OnPause");
		gl.onPause();

	}

	/**
	 * Only the orientation listener is stopped here; the camera was already released in onPause.
	 */
	protected void onDestroy() {
		try {
			super.onDestroy();
			if (orientationEventListener != null)
				orientationEventListener.disable();

		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.e("Life", "onDestroy");
        FlurryAgent.logEvent("RT_OnDestroy");
	}

	/**
	 * Under the activity lock, releases the hardware through CameraLoader.onPause, drops the
	 * loader and clears the shared holder; with no loader it does nothing, so repeated calls are
	 * harmless.
	 */
	public void releaseCamera() {
		synchronized (this) {
			if (mCamera != null) {
				mCamera.onPause();
				mCamera = null;
				StaticCameraHolder.setCamera(null);
			}
		}
	}
	/**
	 * Under the same lock, builds a loader only when none exists and opens the stored camera id.
	 * mCamera is assigned before onResume runs, so getBestPictureSize, which reads mCamera,
	 * reaches the new instance during setup.
	 */
	public void createCamera() {
		synchronized (this) {
			if (mCamera == null) {
				mCamera = new CameraLoader();
				mCamera.onResume(SettingsHelper.getInt(getApplicationContext(), CAMERA_VIEW, defCamera));
			} 
		}
	}

	/**
	 * Back, Home and Power presses are only logged. While a capture or camera switch has the photo
	 * button disabled, every key returns false without calling the superclass handler.
	 */
	public boolean onKeyDown(int keyCode,
			android.view.KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				FlurryAgent.logEvent("RT_BackPressed");
			} else if (keyCode == KeyEvent.KEYCODE_HOME) {
				FlurryAgent.logEvent("RT_HomePressed");
			} else if (keyCode == KeyEvent.KEYCODE_POWER) {
				FlurryAgent.logEvent("RT_PowerPressed");
			}
		
		if (!photoButton.isEnabled()){
			FlurryAgent.logEvent("RT_SkeepKeyDown");
			return false;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onKeyDown(keyCode, event);

	}


	private void addSelectedImage(Uri selectedImage) {
		selectedImages.add(selectedImage);
	}

	/**
	 * Any exception in a handler releases the camera and finishes the activity.
	 */
	public void onClick(View v) {
		try {
		switch (v.getId()) {
		case R.id.btn_photo:
			// Captures only when a camera is open, the preview is running and no capture is in
			// progress; both buttons stay disabled until onResume re-enables them after the save.
			if (mCamera != null && mGPUImage!=null && mGPUImage.isPreviewStarted() && photoButton.isEnabled()) {
				photoButton.setEnabled(false);
				rotateButton.setEnabled(false);
				
				// Continuous and infinity focus modes, set by setUpCamera when supported, need no
				// focus pass, so the picture is taken at once; otherwise one autofocus runs and
				// the picture is taken whether it succeeded or not.
				if (!isAutoFocusSupported()) {
					takePicture();
				} else {
					String focusMode = mCamera.mCameraInstance.getParameters().getFocusMode(); 
					if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
							focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ||
							focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) )  {
								takePicture();
								
					} else {
						mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {

							public void onAutoFocus(boolean success, Camera camera) {
								takePicture();
							}
						});
					}
				}
			} 
			break;
		case R.id.btn_gallery:
			// Starts a fresh selection: collected Uris are dropped before the picker opens.
			selectedImages.clear();
			selectPhoto();
			break;
			
		case R.id.btn_change_flash_settings:
			drawFlashControl();
			break;
        case R.id.btn_turn_on_sound:
            drawSoundControl();
            break;
		case R.id.btn_rotate_camera:
			if (photoButton.isEnabled()) {
				photoButton.setEnabled(false);
				if (mCamera != null) {
					// Advances to the next camera id, wrapping around; with two cameras, id 1
					// becomes (1 + 1) % 2 = 0. The new id is stored first, so a later createCamera
					// opens the same camera.
					int prevCameraNum = SettingsHelper.getInt(this,
							CAMERA_VIEW, defCamera);
					int newCamera = (prevCameraNum + 1)
							% mCameraHelper.getNumberOfCameras();
					SettingsHelper.setInt(this, CAMERA_VIEW, newCamera);
					mCamera.switchCamera(newCamera);
					// The flash setting is reapplied because the newly opened camera has its own
					// parameters and may report no flash at all.
					swithFlashModeTo(flash_mode);
				}
				photoButton.setEnabled(true);
			}
			break;
		}
		} catch (Exception e) {
			e.printStackTrace();
            FlurryAgent.logEvent("RT_OnClickException");
			releaseCamera();
			finish();
		}
	}

	/**
	 * The result arrives in onActivityResult under SELECT_PHOTO.
	 */
	private void selectPhoto() {
		//Create an Intent with action as ACTION_PICK
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		// Sets the type as image/*. This ensures only components of type image are selected
		photoPickerIntent.setType("image/*");
		// Launching the Intent
		startActivityForResult(photoPickerIntent , SELECT_PHOTO);
	}

	/**
	 * Closes the flash gates, then asks the camera for a JPEG, passing the shutter callback only
	 * when sound is on. The picture callback decodes the data, releases the camera and hands the
	 * bitmap to GPUImage.saveToPictures; the save listener rotates the file and reopens the
	 * preview through startNextActivity.
	 */
	private void takePicture() {

		try {
			FlurryAgent.logEvent("RT_Photo");
			if (mCamera != null && mCamera.mCameraInstance != null) {
				if  ( gatesFlashAnimator != null && !gatesFlashAnimator.isGatesClosed()) {	
				        gatesFlashAnimator.close();				
				}
				mCamera.mCameraInstance.takePicture(shutterEnabled_ ? shutterCallback : null, null, new Camera.PictureCallback() {

					public void onPictureTaken(byte[] data, Camera camera) {
						if (data != null && mCamera != null) {
								try {
									Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

									gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

									// File names follow the pattern
									// year-month-day-hour-minute-second plus .jpg, so two saves
									// within the same second get the same name.
									SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
									final String timeStamp = dateFormat.format(new Date());

									File pictureFile = new File(Environment.getExternalStorageDirectory() + File.separator
											+ folderName + File.separator + timeStamp + ".jpg");

									Uri imageUri = Uri.fromFile(pictureFile);
									addSelectedImage(imageUri);

									Log.d("ASDF", "uri = " + imageUri);
									FlurryAgent.logEvent("RT_SaveToPictures");
									// The camera is released before saving, and startNextActivity
									// reopens it once the save ends.
									releaseCamera();

									mGPUImage.saveToPictures(bitmap,  Environment.getExternalStorageDirectory()+ "/" + folderName, timeStamp+".jpg", new GPUImage.OnPictureSavedListener() {
										
										@Override
										public void onPictureSaved(String uri) {
											FlurryAgent.logEvent("RT_OnPictureSaved");
											mGPUImage.deleteImage();
											
											try {
												// Mirrors, rotates and crops the saved file; its
												// failures are only printed, so the flow still goes
												// on to reopen the camera.
												rotatePhoto(uri, currentCameraId);
											} catch (Throwable e) {
												e.printStackTrace();
											}
											
											startNextActivity();
											// The saved file is also registered with the gallery
											// only when the save-original setting is on.
											if (AppSettings.isSaveOriginal(getApplicationContext()))
												Utils.addPhotoToGallery(getApplicationContext(), uri);
											
										}
										
										@Override
										public void onPictureSaveFailed(Throwable th) {
											FlurryAgent.logEvent("RT_OnPictureSaveFailed");
											new ExceptionHandler(th, "RT_OnPictureSaveFailed");
											releaseCamera();
											finish();
										}
									});

								} catch (UnsatisfiedLinkError e) {
									// A missing native method triggers one attempt to load the
									// OpenCV and processing libraries; if that load throws, the
									// original error is rethrown, otherwise the activity finishes
									// without reopening the camera.
									FlurryAgent.logEvent("RT_UnsatisfiedLinkError");
									e.printStackTrace();
									try {
										if (OpenCVLoader.initDebug()) {
											FlurryAgent.logEvent("RT_OpenCV_Reloaded");
									    }
										System.loadLibrary("processing");
										FlurryAgent.logEvent("RT_Processing_Reloaded");
								    } catch (Error error) {
								    	error.printStackTrace();
										FlurryAgent.logEvent("RT_Reloaded_Failed");
									    throw e;
								    }
									finish();
								} catch (Exception e) {
									// Other failures still reopen the preview through
									// startNextActivity instead of finishing.
									FlurryAgent.logEvent("RT_SaveToPicturesError");
									releaseCamera();
									e.printStackTrace();
									startNextActivity();
								}

						}  else {
							// No picture data, or the loader was already dropped: the camera is
							// released and the activity finishes.
							releaseCamera();
							finish();
						}



					}


				});


			}
		} catch (Exception e) {
			// Errors while requesting the picture release the camera and finish the activity.
			e.printStackTrace();
            FlurryAgent.logEvent("RT_TakePictureException");
			releaseCamera();
			finish();
		}

	}



	/**
	 * Applies the filter only when none is set yet or the new one is of a different class; a
	 * filter of the same class as the current one is ignored, and null is applied only as the
	 * first filter.
	 */
	private void switchFilterTo(final GPUImageFilter filter) {
		if (mFilter == null
				|| (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
			mFilter = filter;
			mGPUImage.setFilter(mFilter);
		}
	}

	/**
	 * Calls onResume directly after a save, unless the screen is paused, which leaves it to the
	 * next onResume. This reopens the camera released before saving, reapplies flash and sound,
	 * and re-enables the photo and rotate buttons. The flash gates are opened afterwards.
	 */
	protected void startNextActivity() {
		if (resumed)
			this.onResume();
		if (gatesFlashAnimator != null)
			gatesFlashAnimator.open();

	}

	/**
	 * Folder for gallery images loaded by ImageLoader, resolved from the same photoFolder resource
	 * as folderName.
	 */
	public String getPath() {
		return Utils.getFolderPath(getApplicationContext().getString(R.string.photoFolder));
	}

	/**
	 * A SELECT_PHOTO result of RESULT_OK loads the picked image through ImageLoader, which reports
	 * back to onStartLoad, onBitmapReady or onBitmapLoadError; a cancelled pick does nothing, and
	 * an OK result without data shows the load-failed toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		// Respond to results from the Child Activity
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		Uri selectedImage = null;
		switch (requestCode) {

		case SELECT_PHOTO:
			if(resultCode ==  Activity.RESULT_OK){
				if (returnedIntent != null && returnedIntent.getData() != null) {
					Uri imageUri = returnedIntent.getData();
					ImageLoader imageLoader = new ImageLoader(getPath());
					imageLoader.load(this, imageUri, this);
				} else {
					onBitmapLoadError(null, false, "Returned intent is null");
				}
			}
			break;
		// A CROP result adds its Uri; since getPicturesCount returns 1, the first one reopens the
		// preview, while a larger count would reopen the picker until enough Uris are collected.
		case CROP:
			if (resultCode == Activity.RESULT_OK && returnedIntent != null && returnedIntent.getData() != null) {
				selectedImage = returnedIntent.getData();
			}

			if (selectedImage != null) {
				addSelectedImage(selectedImage);
				if (selectedImages.size() >= getPicturesCount()) {
					startNextActivity();
				} else {
					selectPhoto();
				}
			}
			break;
		}
	}

	/**
	 * Reads the MediaStore DATA column for the Uri into imageFilePath and returns whether a path
	 * was found.
	 */
	public boolean cropping(Uri uri) {
		String[] columns = { MediaStore.Images.Media.DATA }; 
		Cursor cursor = getContentResolver().query(uri, columns, null, null, null); 
		cursor.moveToFirst(); 
		imageFilePath = cursor.getString(0); 
		cursor.close();
		return (imageFilePath != null);
	}

	/**
	 * Number of Uris to collect before onActivityResult reopens the preview; a subclass may
	 * override it.
	 */
	protected int getPicturesCount() {
		return 1;
	}
	
	public ImageButton getChangeFlashSettingsButton() {
		return (ImageButton) findViewById(R.id.btn_change_flash_settings);
	}
	
    public ImageButton getChangeSoundSettingsButton() {
        return (ImageButton) findViewById(R.id.btn_turn_on_sound);
    }
    
    /**
     * Unknown modes keep the sound-on icon.
     */
    public int getSoundImageResource(int mode) {
    	int soundImageResource = R.drawable.step3_sound_on;
    	
        switch (mode) {
        case SOUND_ON:
        	soundImageResource = R.drawable.step3_sound_on;
            break;
        case SOUND_OFF:
        	soundImageResource = R.drawable.step3_sound_off;
            break;
        default:
            break;
        }
        
        return soundImageResource;
    }
    
	/**
	 * Any value other than FLASH_ON or FLASH_OFF shows the auto icon, matching the default of
	 * getFlashMode.
	 */
	public int getFlashImageResource(int mode) {
		int flashImageResource;
		
		switch (mode) {
		case FLASH_ON:
			flashImageResource = R.drawable.step3_flash_on;
			break;
		case FLASH_OFF:
			flashImageResource = R.drawable.step3_flash_off;
			break;
		case FLASH_AUTO:
		default:
			flashImageResource = R.drawable.step3_flash_auto;
			break;
		}
		
		return flashImageResource;
	}
	
	/**
	 * Reads, changes and writes back the camera parameters; with no loader it does nothing, and
	 * failures are reported rather than thrown.
	 */
	public void setFlashMode(final String cameraFlashMode) { 
		try {
			if (mCamera != null) {	
				final android.hardware.Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(cameraFlashMode);
				mCamera.setParameters(params);
			}		
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler(e, "SetFlashModeError");
		}
		
	}
	
	/**
	 * Maps FLASH_ON and FLASH_OFF to the Camera.Parameters strings; any other value gives auto.
	 */
	private String getFlashMode (int mode) {
		String flashMode;
		
		switch (mode) {
		case FLASH_ON:
		        flashMode = Camera.Parameters.FLASH_MODE_ON;
			break;
		case FLASH_OFF:
		        flashMode = Camera.Parameters.FLASH_MODE_OFF;
			break;
		case FLASH_AUTO:
		default:
		        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
			break;
		}
		    
        return flashMode;
	}
	
	
	/**
	 * Treats flash as supported when the open camera reports any flash mode; then it updates the
	 * button icon and writes the mode, otherwise it hides the button. With no loader, or a loader
	 * whose camera was released after a failed setup, getParameters is null and the button is
	 * hidden.
	 */
	private void swithFlashModeTo(int flash_mode) {
		
		boolean supported = false;
		
		if (mCamera != null && mCamera.getParameters() != null) {
			String flashMode = mCamera.getParameters().getFlashMode();
			supported = (flashMode != null);		
		}				
		
		ImageButton btnFlash = getChangeFlashSettingsButton();
		
		if (supported) {
			btnFlash.setImageResource(getFlashImageResource(flash_mode));  
			btnFlash.setVisibility(View.VISIBLE);
			setFlashMode(getFlashMode(flash_mode));
		} else {
			btnFlash.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the sound button with the icon for the mode and sets shutterEnabled_; values other
	 * than SOUND_ON and SOUND_OFF change only the button, not the shutter flag.
	 */
	private void switchSoundModeTo (int sound_mode) {
        ImageButton btnSound = getChangeSoundSettingsButton();
        btnSound.setImageResource(getSoundImageResource(sound_mode));
        btnSound.setVisibility(View.VISIBLE);
		
		switch (sound_mode) {
		case SOUND_ON:
		        setShutterSound(true);
			break;
		case SOUND_OFF:
			setShutterSound(false);
			break;
		default:
			break;
		}
	}


	/**
	 * Cycles AUTO to ON to OFF and back to AUTO, then applies the result; two presses starting
	 * from AUTO end on OFF.
	 */
	private void drawFlashControl() {
		
		switch (flash_mode) {
		case FLASH_AUTO:
			flash_mode = FLASH_ON;
			break;
		case FLASH_ON:
			flash_mode = FLASH_OFF;
			break;
		case FLASH_OFF:
			flash_mode = FLASH_AUTO;
			break;
		}
		
		swithFlashModeTo(flash_mode);
	}

    /**
     * Toggles between on and off and applies the result.
     */
    private void drawSoundControl() {
        
        switch (sound_mode) {
        case SOUND_ON:
                sound_mode = SOUND_OFF;
            break;
        case SOUND_OFF:
                sound_mode = SOUND_ON;
            break;
        }
        
        switchSoundModeTo(sound_mode);
    }

	/**
	 * Reopens the flash gates whenever the window regains focus, for example after returning from
	 * the image picker.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if  ((hasFocus) && (gatesFlashAnimator != null)) {	
			gatesFlashAnimator.open();				
		}
	}  


	
	/**
	 * Passed to takePicture only when sound is on; it forwards the shutter moment to
	 * shutterCallback_ if one is set and sound is still enabled.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback ()
    {
        public void onShutter ()
        {
			if(shutterCallback_ != null && shutterEnabled_)
				shutterCallback_.onAction(null);           
        }
    };

	
    /**
     * takePicture reads the flag when it is called, so a change does not affect a capture already
     * requested.
     */
    public void setShutterSound(boolean enabled) {
        this.shutterEnabled_ = enabled;
    }
    
    /**
     * Chooses a 4:3 size (width * 3 == height * 4) from the supported picture sizes. The first
     * pass takes, among 4:3 sizes at least as large as the request, the one whose width plus
     * height is closest. For a 1600x1200 request and sizes 640x480, 2048x1536, 1600x1200,
     * 1920x1080: 1920x1080 is not 4:3, 2048x1536 has error 784, 1600x1200 has error 0 and wins. If
     * no size is 4:3, the first listed size is returned.
     */
    public Camera.Size getBestPictureSize(int desiredWidth, int desiredHeight) {
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> list = params.getSupportedPictureSizes();
		int width, height;
		width = height = 0;
		Camera.Size best = list.get(0);
		
		// 100000 is larger than any real error, so any 4:3 candidate, the first entry included,
		// beats it.
		int minError = 100000; 
		
		boolean haveSomething = false;
		
		for (int i = 0; i < list.size(); i ++) {
			width = list.get(i).width;
			height = list.get(i).height;
			Log.d("PICTSIZES", "w = " + width + " h = " + height + " aspect=" + ((float)width)/height);
			if (width * 3 == height * 4) {
				if (width >= desiredWidth && height >= desiredHeight) {				
					haveSomething = true;
					int error = Math.abs(width + height - desiredWidth - desiredHeight);
					if (error < minError) {
						minError = error;
						best = list.get(i);
					}
				} 		
			}				
		}

		
		// minError is still 100000 here because the first pass found nothing; a 4000x3000 request
		// against the list above picks 2048x1536 with error |3584 - 7000| = 3416, ahead of
		// 1600x1200 with 4200 and 640x480 with 5880.
		if (!haveSomething) {
			best = list.get(0);
			for (int i = 0; i < list.size(); i ++) {
				width = list.get(i).width;
				height = list.get(i).height;
				if (width * 3 == height * 4) {
					int error = Math.abs(width + height - desiredWidth - desiredHeight);
					if (error < minError) {
						minError = error;
						best = list.get(i);
					}					
				} 						
			}
		} 
		
		return best;
	}
    
    /**
     * Starts from the first supported preview size, with its 4:3 error or 100000 if it is not 4:3,
     * then scans the rest for 4:3 sizes with a smaller width-plus-height error. Before any
     * candidate is taken every 4:3 size may compete; once one is taken, later sizes must have both
     * width and height of at least h.
     */
    public Camera.Size getBestPreviewSize(final int w, final int h) {			
    	Camera.Parameters params = mCamera.getParameters();
    	List<Camera.Size> list = params.getSupportedPreviewSizes();
		int width, height;
		width = height = 0;
		
		Camera.Size best = list.get(0);
		
		int error = 100000; 
		
		
		if (best.width * 3 != best.height * 4) {
			error = 100000;		
		} else {
			error = Math.abs(best.width + best.height - w - h);
		}

		boolean haveSomething = false;
		
		for (int i = 1; i < list.size(); i ++) {
			width = list.get(i).width;
			height = list.get(i).height;
			if (width * 3 == height * 4) {
				if (!haveSomething || (width >= h && height >= h)) {
					int curError = Math.abs(width + height - w - h);
					if (curError < error) {
						haveSomething = true;
						error = curError;
						best = list.get(i);
					}
				}
			}				
		}


		return best;
	}   

    /**
     * Among sizes whose width/height ratio lies within aspectTolerance of width/height, returns
     * the one whose height is closest to height; the first of equal candidates wins, and null
     * comes back when none qualifies or the list is empty. For a 1920x1080 target (ratio 1.78) and
     * tolerance 0.05, 1440x1080 (1.33) is skipped, 1280x720 differs by 360 and 1920x1080 by 0, so
     * 1920x1080 is returned.
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height, double aspectTolerance) {
        double targetRatio = (double) width / height;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > aspectTolerance) continue;
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }
        return optimalSize;
    }

    /**
     * Tries a tight ratio tolerance, then a looser one, then ignores the ratio and takes the size
     * whose height is closest to h; it returns null only for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes, final int w, final int h) {

        if (sizes == null) 
        	return null;

        Camera.Size optimalSize = getOptimalSize(sizes, w, h, 0.05);

        if (optimalSize == null) {
            optimalSize = getOptimalSize(sizes, w, h, 0.13);

        }

        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            double minDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

	/**
	 * Asks the package manager whether the device declares an autofocus camera; an error counts as
	 * not supported, which makes onClick take the picture without focusing.
	 */
	private boolean isAutoFocusSupported() {
		boolean res = false;
		try {
			res = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	
    /**
     * Builds the camera error dialog shown after camera creation fails twice; OK, back and
     * touching outside all finish the activity. If building throws, null is returned and no dialog
     * is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CAMERA_ERROR:
                try {
                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.cameraErrorMessage).setTitle(R.string.cameraErrorTitle)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
                } catch (Exception e) {
                	dialog = null;
                }

                break;

            default:
        }
        return dialog;
    }
    
    public boolean isBannerEnabled() {
    	return getResources().getBoolean(R.bool.use_admob_banner);
    }

    /**
     * Builds the overlay filter for positions 0 to 4, loads its bitmaps from resources into
     * numbered slots starting at 0, applies it through switchFilterTo and stores the position. Any
     * other position uses an unfiltered pass and is stored as 0, so a stored 7 is saved back as 0
     * and the next launch builds the first night filter.
     */
    private void switchCameraFilter(final int nextPosition) {
        cameraPosition = nextPosition;

        switch (nextPosition) {
            case 0:
                nightCamera1Filter = (GPUImageNightCamera1Filter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NIGHTCAMERA1);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_screen1),  0);  
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight1), 1);            	
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_1), 2);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_2), 3);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_3), 4);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_4), 5);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_5), 6);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.a_scale_6), 7);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_1), 8);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_2), 9);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_3), 10);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_4), 11);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_5), 12);
                nightCamera1Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_scale_6), 13);
                switchFilterTo(nightCamera1Filter);
                break;
            case 1:
            	nightCamera2Filter = (GPUImageNightCamera2Filter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NIGHTCAMERA2);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_screen2),  0);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight2), 1);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.c_scale_1), 2);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.c_scale_2), 3);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.c_scale_3), 4);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.c_scale_4), 5);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.c_scale_5), 6);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.d_scale_1), 7);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.d_scale_2), 8);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.d_scale_3), 9);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.d_scale_4), 10);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight2anim_1), 11);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight2anim_2), 12);
            	nightCamera2Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight2anim_3), 13);
                switchFilterTo(nightCamera2Filter);
                break;
            case 2:
                nightCamera3Filter = (GPUImageNightCamera3Filter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NIGHTCAMERA3);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_screen3),  0);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight3), 1);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_1), 2);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_2), 3);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_3), 4);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_4), 5);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_5), 6);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_6), 7);
                nightCamera3Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.e_scale_7), 8);
                switchFilterTo(nightCamera3Filter);
                break;
            case 3:
                nightCamera4Filter = (GPUImageNightCamera4Filter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NIGHTCAMERA4);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_screen4),  0);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_1),  1);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_2),  2);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_3),  3);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_4),  4);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_5),  5);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_6),  6);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_7),  7);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_8),  8);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_9),  9);
                nightCamera4Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.g_scale_10),  10);
                switchFilterTo(nightCamera4Filter);
                break;
                
            case 4:
            	
            	nightCamera5Filter = (GPUImageNightCamera5Filter) GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NIGHTCAMERA5);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_screen5),  0);  
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sight5), 1);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_1), 2);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_2), 3);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_3), 4);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_4), 5);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_5), 6);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_6), 7);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_7), 8);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_8), 9);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_9), 10);
            	nightCamera5Filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.h_scale_10), 11);
            	switchFilterTo(nightCamera5Filter);
            	break;
                                                
            default:
                switchFilterTo(GPUImageFilterTools.createFilterForType(this, GPUImageFilterTools.FilterType.NO_FILTER));
                cameraPosition = 0;
                break;
        }
        SettingsHelper.setInt(getApplicationContext(), LAST_USED_CAMERA, cameraPosition);
    }


	/**
	 * True when the camera with this id faces the user, read through CameraHelper's camera info.
	 */
	private boolean isFaceCamera (int id) {
        CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2 ();
        mCameraHelper.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
	

	/**
	 * Passed as the square flag to rotatePhotoOpenCVWrapper; here it is always false.
	 */
	private boolean isSquare () {
		return false;
	}
	
	/**
	 * Mirrors when the capturing camera is front-facing or the device model name matches the one
	 * checked below, rotates by the current device orientation, and crops to the ratio parsed from
	 * the camera_ratio string. A ratio that does not parse throws, which the save listener catches
	 * and prints.
	 */
	private void rotatePhoto(String uri, int cameraId) throws IOException {
		boolean flip = isFaceCamera(cameraId) ;
		Log.d("model", "model = " + Build.MODEL);
		if (Build.MODEL.contains("Nexus 5")) {
			flip = true;
		}
		
		BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(uri, flip, getRotationDegrees(), isSquare(), Float.parseFloat(getResources().getString(com.smsbackupandroid.lib.R.string.camera_ratio)));
    }
    
    public int getRotationDegrees() {
        return orientationEventListener.getRotationDegrees();
    }


	/**
	 * Only logs; ImageLoader calls it when loading begins.
	 */
	@Override
	public void onStartLoad() {
        FlurryAgent.logEvent("LoadImageStart");
        Log.d("loadBitmap", "LoadImageStart");

	}
	/**
	 * Gallery images follow the same path as captures. The camera is released, the image is scaled
	 * to the configured size, saved through the filter under a timestamped name, cropped, and the
	 * preview is reopened. A null bitmap is only logged before saving.
	 */
	@Override
	public void onBitmapReady(String uri) {

        FlurryAgent.logEvent("LoadImageSuccess");
        Log.d("loadBitmap", "onBitmapReady");
        // The camera is released before the save, as in takePicture, so both paths reopen it
        // through startNextActivity.
        try {
        	releaseCamera();
        	
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			final String timeStamp = dateFormat.format(new Date());

            File pictureFile = new File(Environment.getExternalStorageDirectory() + File.separator
    				+ folderName + File.separator + timeStamp + ".jpg");

			Log.d("loadBitmap", "file loaded = " + uri);
			Uri imageUri = Uri.fromFile(pictureFile);
			addSelectedImage(imageUri);

			int width = AppSettings.getWidth(this);
    		int height = AppSettings.getHeight(this);
			
			Bitmap loadedBitmap = Utils.getThumbnailFromPath(uri, width, height);
			
			if (loadedBitmap == null) {
				Log.d("loadBitmap", "bitmap == null");
			} else {
				Log.d("loadBitmap", "bitmap != null");
			}
			
			mGPUImage.saveToPictures(loadedBitmap,  Environment.getExternalStorageDirectory()+ "/" + folderName, timeStamp+".jpg", new GPUImage.OnPictureSavedListener() {
				
				@Override
				public void onPictureSaved(String uri) {
					Log.d("loadBitmap", "onPictureSaved");
					FlurryAgent.logEvent("RT_OnPictureSaved");
					mGPUImage.deleteImage();
					
					try {
						// A picked image is upright already: it is cropped to the ratio only.
						BaseCameraPreviewActivity.rotatePhotoOpenCVWrapper(uri, false, 0, isSquare(), Float.parseFloat(getResources().getString(com.smsbackupandroid.lib.R.string.camera_ratio)));
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					Log.d("loadBitmap", "startNextActivity");
					startNextActivity();
					if (AppSettings.isSaveOriginal(getApplicationContext()))
						Utils.addPhotoToGallery(getApplicationContext(), uri);
					
				}
				
				@Override
				public void onPictureSaveFailed(Throwable th) {
					FlurryAgent.logEvent("RT_OnPictureSaveFailed");
					new ExceptionHandler(th, "RT_OnPictureSaveFailed");
					Log.d("loadBitmap", "onPictureSaveFailed");
					releaseCamera();
					finish();
				}
			});
        	
        } catch (Exception e) {
            // Any exception while preparing the save reopens the preview instead of finishing the
            // activity.
            FlurryAgent.logEvent("ApplyGPUFilterFailed");
            e.printStackTrace();
            startNextActivity();
        }  
	}
	/**
	 * Reports the message as an analytics event and shows a short toast; the camera is left as it
	 * was.
	 */
	@Override
	public void onBitmapLoadError(String uri, boolean isOOM, String message) {
		Log.d("loadBitmap", getString(R.string.load_failed));

		Utils.reportFlurryEvent("LoadImageFailed", message);
		Toast.makeText(RealTimeCameraPreview.this, getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
	}
	
	 /**
	  * Owns one Camera instance: onResume opens and configures it, onPause releases it, and
	  * switchCamera does both in turn. Its private releaseCamera shadows the activity's, so calls
	  * inside this class release only the hardware and leave mCamera set.
	  */
	 private class CameraLoader {

			private Camera mCameraInstance;

			public void onResume(int id) {
				setUpCamera(id);

			}

			public void onPause() {
				releaseCamera();
			}

			public void switchCamera(int id) {
				FlurryAgent.logEvent("RT_SwitchCamera");
				releaseCamera();
				setUpCamera(id);


			}

			/**
			 * Opens the camera and publishes it through StaticCameraHolder before configuring it.
			 * Configuration picks the picture size, a preview size matched to the screen and the
			 * first supported focus mode, then hands the camera to GPUImage with its display
			 * orientation and front-camera mirroring. A failure after opening releases the
			 * hardware and leaves currentCameraId unchanged; a failure while opening propagates to
			 * the caller.
			 */
			private void setUpCamera(final int id) {
				mCameraInstance = getCameraInstance(id);
				StaticCameraHolder.setCamera(mCameraInstance);

				try {
					FlurryAgent.logEvent("RT_CameraCreated");

                    Camera.Parameters parameters = mCameraInstance.getParameters();
                    
                    int desiredWidth = AppSettings.getWidth(getApplicationContext());
					int desiredHeight = AppSettings.getHeight(getApplicationContext());
					bestPictureSize = getBestPictureSize(desiredWidth, desiredHeight);

					// On the device models matched here, the computed size is overwritten in place
					// with a 16:9 size for resolution setting 0, 1 or 2; other setting values keep
					// the computed size.
					if (Build.MODEL.contains("Nexus 4") || Build.MODEL.contains("Nexus 7") ) {
						switch (AppSettings.getResolution(getApplicationContext())) {
	                    case 0:
	                    	bestPictureSize.width = 1280;
	                    	bestPictureSize.height = 720;
	                        break;
	                    case 1:
	                    	bestPictureSize.width = 1920;
	                    	bestPictureSize.height = 1080;
	                        break;
	                    case 2:
	                    	bestPictureSize.width = 3264;
	                    	bestPictureSize.height = 1836;
	                        break;
	                    }
					}
	                
                    parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                    
                    final int orientation = mCameraHelper.getCameraDisplayOrientation(RealTimeCameraPreview.this, id);
                    
                    DisplayMetrics metrics = new DisplayMetrics();        
        			getWindowManager().getDefaultDisplay().getMetrics(metrics);    
        			
        			int h = metrics.heightPixels;
        			int w = metrics.widthPixels;
        			
        			Log.d("ASDF", "we want height = " + h + " and width = " + w);

        			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        			Camera.Size previewSize;

        			// The larger screen side is passed as the width, so the target ratio is at
        			// least 1; a portrait 1080x1920 screen is matched as 1920x1080 (ratio 1.78).
        			if (w > h)
        				previewSize = getOptimalPreviewSize(previewSizes, w, h);
        			else 
        				previewSize = getOptimalPreviewSize(previewSizes, h, w);
        			
        			parameters.setPreviewSize(previewSize.width, previewSize.height);
					

                    // Focus preference is continuous picture, continuous video, infinity, then
                    // auto; the first three let onClick skip the autofocus pass. If none is
                    // supported, the focus mode is left unchanged.
                    if (parameters.getSupportedFocusModes().contains(
        	                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);              
                    } else if (parameters.getSupportedFocusModes().contains(
            	            Camera.Parameters.FOCUS_MODE_AUTO)) {
                    	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    
                    // If the camera rejects the parameters, the models matched above step down one
                    // size (setting 2 to 1920x1080, settings 0 and 1 to 1280x720) and the write is
                    // tried once more; other models retry the same values. A second rejection
                    // reaches the outer catch.
                    try {
                    	mCameraInstance.setParameters(parameters);
                    } catch (RuntimeException e) {
                  	   
                  	   if (Build.MODEL.contains("Nexus 4") || Build.MODEL.contains("Nexus 7") ) {
  						switch (AppSettings.getResolution(getApplicationContext())) {
  	                    case 0:
  	                    	bestPictureSize.width = 1280;
  	                    	bestPictureSize.height = 720;
  	                        break;
  	                    case 1:
  	                    	bestPictureSize.width = 1280;
  	                    	bestPictureSize.height = 720;
  	                        break;
  	                    case 2:
  	                    	bestPictureSize.width = 1920;
  	                    	bestPictureSize.height = 1080;
  	                        break;
  	                    }
  					}
                  	   
                       parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                 	   mCameraInstance.setParameters(parameters);              	   
                    }
                    

					CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
					mCameraHelper.getCameraInfo(id, info);
					// Front cameras are mirrored in the preview.
					boolean flipHorizontal = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
					
					Log.d("ASDF", "orientation = " + orientation);
					
					Log.d("ASDF", "flipHorizontal = " + flipHorizontal);  

					mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false, Rotation.NORMAL);
					// Set only after the camera is fully configured, so a failed setup keeps the
					// previous id.
					currentCameraId = id;
				} catch (Exception e) {
					e.printStackTrace();
                  FlurryAgent.logEvent("RT_SetupCameraException");
				  releaseCamera();
				}
			}

			/** Opens the camera with the given id, or the default camera for id -1. */
			private Camera getCameraInstance(final int id) {
				Log.e("Life", "createCamera");
                FlurryAgent.logEvent("RT_GetCameraInstance");
				Camera c = null;
				if (id == -1) {
					c = Camera.open(); // attempt to get a Camera instance
				} else {
					c = mCameraHelper.openCamera(id);
				}

				return c;
			}

			/**
			 * Detaches the camera from GPUImage first, then stops the preview, clears the frame
			 * callback and releases the hardware. Errors are reported and swallowed, so callers
			 * continue as if the release had succeeded.
			 */
			private void releaseCamera() {
				try {
					Log.e("Life", "releaseCamera");
					if (mGPUImage != null)
						mGPUImage.releaseCamera();
					if (mCameraInstance != null) {
	                    FlurryAgent.logEvent("RT_ReleaseCamera"); 
						mCameraInstance.stopPreview();
						mCameraInstance.setPreviewCallback(null);
						mCameraInstance.release(); // release the camera for
						// other applications
						mCameraInstance = null;
					} else {
	                    FlurryAgent.logEvent("RT_ReleaseCameraNull");
					}
				} catch (Exception e) {
					e.printStackTrace();
	                FlurryAgent.logEvent("RT_ReleaseCameraException");
					new ExceptionHandler(e, "RT_ReleaseCamera");
				}

			}

			/**
			 * Null once the camera has been released, which swithFlashModeTo treats as having no
			 * flash.
			 */
			public Camera.Parameters getParameters() {
				return mCameraInstance != null ? mCameraInstance.getParameters() : null;
			}

			/**
			 * Does nothing without an open camera.
			 */
			public void setParameters(Camera.Parameters params) {
				if (mCameraInstance != null)
					mCameraInstance.setParameters(params);
			}
		}


}
