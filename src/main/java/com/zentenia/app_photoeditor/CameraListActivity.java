/*
 * Shows the camera presets as a swiping pager with one dot per camera, and opens the real-time
 * camera preview for the chosen one. The pager has one wrap-around page at each end, which is
 * swapped for the matching real page when scrolling stops. getPosition turns a pager position into
 * a camera index, and that index drives the dots, the click handler and the saved last-used
 * camera. Presets are parsed once from an asset and cached in a static field that
 * CameraPageFragment also reads. Ads are shown unless the billing base reports a full version or
 * any tracked purchase exists, and buying a known item hides them.
 */
package com.zentenia.app_photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quatalia.nightcamera.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.ad.Banner;
import com.zentenia.billing.v3.BillingActivity;
import com.zentenia.core.FilterFactory;
import com.zentenia.core.Preset;
import com.zentenia.core.PresetParser;
import com.zentenia.core.Presets;
import com.zentenia.core.Utils;
import com.zentenia.realtime.RealTimeCameraPreview;

public class CameraListActivity extends BillingActivity {	
	
	/**
	 * Product id handed to the billing base as the remove-ads purchase; owning it also counts in
	 * getPurchasesCount.
	 */
	public static final String REMOVE_ADS_ID = "remove_ads";
	
	/**
	 * Fixed pack product ids; buying any of them hides ads, and each one owned adds one to
	 * getPurchasesCount.
	 */
	public static final String PACK_CAMERAS_ID = "all_cameras";
	public static final String PACK_BW_ID = "pack_bw";
	public static final String PACK_FADED_ID = "pack_faded";
	public static final String PACK_VIBRANT_ID = "pack_vibrant";
	public static final String PACK_CLASSIC_ID = "pack_classic";
	public static final String PACK_ALL_ID = "pack_all";
	
	private static final String RATE_CONDITION_OPEN = "RATE_CONDITION_OPEN";
	
	public static final String INTENT_PARAM_CAMERA_PRESET_ID = "cameraPresetID";
	public static final String INTENT_PARAM_URIS = "uris";
	
	/**
	 * Boolean intent extra key used by setPhotoSource and isCameraSource.
	 */
	private static final String FROM_CAMERA = "from_camera";
	
	/**
	 * One dot view per camera preset, indexed by camera index rather than pager position.
	 */
	private ImageView[] dots;
	
	/**
	 * Camera index currently highlighted among the dots; it is static, so it outlives an activity
	 * instance, and it is what a camera tap or the shoot button opens.
	 */
	private static int selectedCameraIdx = 0;
	/**
	 * Lazily filled cache of parsed presets; see getPresets.
	 */
	private static Presets presets;
	
	private MarketingHelper marketingHelper;
	/**
	 * Set by the ad listener so that onAdLoaded shows the remove-ads button only once, and onStart
	 * shows it only after an ad has arrived.
	 */
	private boolean firstAdRecieved = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (marketingHelper == null) {
			marketingHelper = new MarketingHelper(this, this, RATE_CONDITION_OPEN);
		}
		
		// The dot count is fixed from the length of this array.
		Preset[] cameraPresets = getPresets(this).getCameraPresets(); 
		
		LinearLayout pagingLayout = (LinearLayout) findViewById(R.id.camera_paging);
		int pageCount = cameraPresets.length;
				
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int side_margin = Utils.dpToPix(7, getApplicationContext());
		int bottom_margin = Utils.dpToPix(10, getApplicationContext());
		lp.setMargins(side_margin, 0, side_margin, bottom_margin);
				
		dots = new ImageView[pageCount];
		for(int i = 0; i < pageCount; ++i) {
			dots[i] = new ImageView(getApplicationContext());
			dots[i].setImageResource(R.drawable.dot);
			dots[i].setLayoutParams(lp);
		
			pagingLayout.addView(dots[i]);
		}

		// The fragment reads these statics in onCreateView, so they must be set before the adapter
		// is attached.
		CameraPageFragment.setContext(this);
		CameraPageFragment.setPackagename(getPackageName());
		
		final ViewPager pager = (ViewPager) findViewById(R.id.camera_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				CameraPageFragment fragment = new CameraPageFragment();
				Bundle args = new Bundle();
				// Pager position to camera index, the same mapping as getPosition: with 5 cameras
				// getCount() is 7, so position 0 shows camera 4, position 6 shows camera 0 and
				// position 3 shows camera 2.
				args.putInt(CameraPageFragment.ARG_PAGE, i == 0 ? (getCount() - 3) : (i == (getCount() - 1)) ? 0 : (i - 1));
				fragment.setArguments(args);
				fragment.setCameraOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the index selected by the dots rather than this fragment's page;
						// once the pager settles, these are the same camera.
						String cameraName = presets.getCameraPresets()[selectedCameraIdx].getName();
						Utils.reportFlurryEvent("CameraChoosed", cameraName);
						selectCamera();
					}
				});
				fragment.setCameraOnLongClick(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returning true consumes the long press, so it does not also trigger the
						// click.
						return true;
					}
				});
				return fragment;
			}

			@Override
			public int getCount() {
				return getPresets(CameraListActivity.this).getCameraPresets().length  + 2;// cameras + two fake wrap-around pages
			}
		});
		// The saved value is a camera index, so adding 1 skips the leading wrap-around page; a
		// saved 0 opens position 1.
		pager.setCurrentItem(getLastUsedCamera() + 1); // Because 0 is for fake camera to jump from 0 to N

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {			
			
			// Starts at 1, the first real page; it is only checked on idle, to spot a wrap-around
			// page.
			private int currentPosition = 1;
			
			@Override
			public void onPageSelected(int position) {
				indicateCurrentPage(position);
				currentPosition = position;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Jumps without animation once scrolling stops. With 5 cameras, resting on
				// position 0 moves to 5 (camera 4) and resting on 6 moves to 1 (camera 0), so the
				// same camera stays on screen.
				if (state == ViewPager.SCROLL_STATE_IDLE)
					if (currentPosition == 0) 			// Scroll to last page because first is fake
						pager.setCurrentItem(getPresets(CameraListActivity.this).getCameraPresets().length, false);
					else if (currentPosition == getPresets(CameraListActivity.this).getCameraPresets().length + 1) 	// Scroll to first page because last is fake
						pager.setCurrentItem(1, false);
			}
		});
		// Called directly because the listener was attached after setCurrentItem and so did not
		// see the initial selection.
		indicateCurrentPage(getLastUsedCamera() + 1);

		View shootView = findViewById(R.id.btn_shoot);
		shootView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectCamera();
			}
		});
		
		
		// Ad loading only starts for non-full versions; onStart may still hide the view if a
		// purchase is found.
		if (!isFullVersion()){
			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
	
			// Start loading the ad in the background.
			getAdView().loadAd(adRequest);		
			getAdView().setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (!firstAdRecieved)
						showRemoveAdsButton();
					firstAdRecieved = true;
				}
			});
		} 
		
		if (marketingHelper != null) {
			marketingHelper.updateRateCondition();
			// updateRateCondition records this open before showRate decides, with the threshold 5,
			// whether the rating dialog is due; the dialog itself is built in onCreateDialog.
			if (marketingHelper.showRate(5)) {
				showDialog(Dialogs.RATE);
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();		
		Banner.loadBanner(this, 1, getString(R.string.adUnitIdInterstitial), false);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		if (!isFullVersion()) {
			// Owning any single item (remove-ads, a pack or a per-camera product) is enough to
			// hide ads.
			if (CameraListActivity.getPurchasesCount(this) <= 0) {
				if (firstAdRecieved)				
					showRemoveAdsButton();
				Utils.reportFlurryEvent("Ads", "show");				
			} else {
				hideAds();
			}
		} else {
			hideAds();
		}
		MarketingHelper.reportRetantion(this, null);
	}

	@Override
	public void onDestroy() {		
		// Destroys the banner before the activity itself is destroyed.
		AdView adView = getAdView();
		if (adView != null) {
			adView.destroy();
		}		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {	    
		// After the normal back handling, the Flurry session is ended and the whole process exits;
		// if any of that throws, the error is reported and the activity is only finished.
		try {
			super.onBackPressed();
			FlurryAgent.onEndSession(this);
			System.runFinalization();
			System.exit(0);			
		} catch(Throwable th) {
			th.printStackTrace();
			new ExceptionHandler(th, "OnBackPressed");
			finish();
		}
	}

	private final class Dialogs {
		private static final int RATE = 1;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog result = null;
		// Only RATE is handled; any other id, or a missing marketing helper, yields null.
		switch (id) {
			case Dialogs.RATE: {
				if (marketingHelper != null) {
					result = marketingHelper.createRateDialog(getString(R.string.rateTitle), getPackageName());
				}
				break;
			}
		}
		return result;
	}	
	
	private AdView getAdView() {
		return (AdView) findViewById(R.id.adView);
	}

	/**
	 * Resets the previously highlighted dot, then highlights the dot for the camera shown at this
	 * pager position and records it as selectedCameraIdx.
	 */
	private void indicateCurrentPage(int page) {
		int pos = getPosition(page);
		
		if (selectedCameraIdx >= 0)
			dots[selectedCameraIdx].setImageResource(R.drawable.dot);
		
		selectedCameraIdx = pos;
		dots[pos].setImageResource(R.drawable.dot_active);
	}
	
	private void selectCamera() {
		Intent intent = new Intent(CameraListActivity.this.getApplicationContext(), RealTimeCameraPreview.class);
		// Stores the camera index so that the next onCreate reopens the pager on this camera.
		setLastUsedCamera(selectedCameraIdx);
		startActivity(intent);
	}

	@Override protected int getRootLayout() { return R.id.camera_list_root_view; }
	/**
	 * Both orientations use the same layout resource.
	 */
	@Override protected int getPortraitLayout() { return R.layout.camera_list_landscape; }
	@Override protected int getLandscapeLayout() { return R.layout.camera_list_landscape; }

	@Override
	protected void onRestoreFinished() {
	}
	
	/**
	 * Parses the preset.json asset once and caches the result. If reading or parsing throws, the
	 * error is reported, null is returned and the next call tries again.
	 */
	public static Presets getPresets(Context context) {
		if (presets == null) {
			try {
				String presetJson = Utils.getStringAsset(context, "preset.json");
				
				PresetParser parser = new PresetParser(FilterFactory.getInstance());
				
				presets = parser.parse(presetJson);
				return presets;
			} catch (Exception e) {
				e.printStackTrace();
				new ExceptionHandler(e, "PresetParsing");
			}
			return presets;
		} else {
			return presets;
		}
	}
	
	public int getPosition(int fragmentPosition) {
		 // Maps a pager position to a camera index: 0 is the fake copy of the last camera, N+1 is
		 // the fake copy of the first, and any other position p is camera p-1. With N = 5,
		 // position 0 gives 4, 6 gives 0 and 3 gives 2.
		 return fragmentPosition == 0 ? getPresets(this).getCameraPresets().length - 1 : fragmentPosition == getPresets(this).getCameraPresets().length + 1 ? 0: fragmentPosition - 1;
	}
	
	@Override
	protected String getFlurryKey() {
		return getString(com.smsbackupandroid.lib.R.string.flurryApiKey);
	}

	@Override
	protected void onItemPurchased(String itemId, boolean purchased) {
		// Fixed ids hide ads only when purchased. A failed fixed-id purchase falls through to the
		// preset search, which stops at the first preset whose product id matches.
		if (itemId != null) {			
			// Any pack or remove-ads purchase hides ads
			if ((REMOVE_ADS_ID.equals(itemId) || PACK_CAMERAS_ID.equals(itemId)  || PACK_BW_ID.equals(itemId)
					|| PACK_CLASSIC_ID.equals(itemId)|| PACK_FADED_ID.equals(itemId) || PACK_VIBRANT_ID.equals(itemId) || PACK_ALL_ID.equals(itemId)) && purchased){
				hideAds();
				return;
			}		
			
			Preset[] presetArray = getPresets(this).getCameraPresets();
			for (Preset preset : presetArray) {
				if (preset != null && preset.getProductId() != null && preset.getProductId().equals(itemId)) {					
					if (purchased) {						
						hideAds();	
					}
					return;
				}
			}
		}
	}	

	@Override
	protected String getItemPurchasedNotification(String itemId, boolean purchased) {
		// The same two messages are used for every item, chosen only by whether the purchase
		// succeeded.
		return purchased ? getString(R.string.remove_ads_purchased_ok) : getString(R.string.remove_ads_purchased_error);
	}

	@Override
	protected String getRemoveAdsPurchaseId() {
		return REMOVE_ADS_ID;
	}

	@Override
	protected View getRemoveAdsButton() {		
		return null;
	}

	/**
	 * Hides the banner and the remove-ads button, and passes false to setShowRemoveAdsButton.
	 */
	private void hideAds() {
		FlurryAgent.logEvent("Hide Ads");		
		AdView adView = getAdView();
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
		hideRemoveAdsButton();
		setShowRemoveAdsButton(false);
		Utils.reportFlurryEvent("Ads", "hide");
	}
	
	/**
	 * Adds one for each fixed id owned and one for each owned preset product id. A product id
	 * shared by two presets, or equal to a fixed id, is therefore counted more than once. In this
	 * activity the result is only compared with zero.
	 */
	public static int getPurchasesCount(Context context) {
		int purchasesCount = 0;
		if (isItemPurchased(context, REMOVE_ADS_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_CAMERAS_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_BW_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_FADED_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_VIBRANT_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_CLASSIC_ID)){
			purchasesCount++;
		}
		if (isItemPurchased(context, CameraListActivity.PACK_ALL_ID)){
			purchasesCount++;
		}
		
		Preset[] presetArray = getPresets(context).getCameraPresets();
		for (Preset preset : presetArray) {
			if (preset != null && preset.getProductId() != null){
				if (isItemPurchased(context, preset.getProductId())){
					purchasesCount++;
				}
			}
		}
		
		return purchasesCount;
		
	}
	
	public static void setPhotoSource(Intent intent, boolean fromCamera) {
		intent.putExtra(FROM_CAMERA, fromCamera);
	}
	
	public static boolean isCameraSource(Intent intent) {
		// Defaults to true when the intent carries no such extra.
		return intent.getBooleanExtra(FROM_CAMERA, true);
	}
	
	private int getLastUsedCamera() {
		// The stored value is a camera index, and it defaults to 0, the first camera.
		return SettingsHelper.getInt(this, LAST_USED_CAMERA, 0);
	}
	
	private void setLastUsedCamera(int selectedCamera) {
		SettingsHelper.setInt(this, LAST_USED_CAMERA, selectedCamera);
	}

	private static final String LAST_USED_CAMERA = "last_used_camera";

}
