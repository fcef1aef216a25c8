package com.zentenia.billing.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.flurry.android.FlurryAgent;

/**
 * Base of a screen that sells in-app products. It sets the layout for the orientation, runs the
 * analytics session, and at start records what the store says is owned.
 */
public abstract class BillingActivity extends FragmentActivity {

	/** The purchase store, also read by RealTimeCameraPreview.getProductIds. */
	private static final String PRODUCT_IDS = "productIds";
	private static final String PRODUCT_IDS_COUNT = "ProductIdsCount";
	private static final String PRODUCT_ID = "productId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(landscape ? getLandscapeLayout() : getPortraitLayout());
	}

	/**
	 * Starts the analytics session, then records every product the store owns and hands it to
	 * onItemPurchased before onRestoreFinished.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getFlurryKey());
		for (String productId : InAppBillingService.getOwnedProducts()) {
			addProductId(this, productId);
			onItemPurchased(productId, true);
		}
		onRestoreFinished();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private static void addProductId(Context context, String productId) {
		if (isItemPurchased(context, productId)) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PRODUCT_IDS, MODE_PRIVATE);
		int count = prefs.getInt(PRODUCT_IDS_COUNT, 0);
		prefs.edit().putString(PRODUCT_ID + count, productId).putInt(PRODUCT_IDS_COUNT, count + 1).commit();
	}

	public static boolean isItemPurchased(Context context, String productId) {
		SharedPreferences prefs = context.getSharedPreferences(PRODUCT_IDS, MODE_PRIVATE);
		int count = prefs.getInt(PRODUCT_IDS_COUNT, 0);
		for (int i = 0; i < count; i++) {
			if (productId.equals(prefs.getString(PRODUCT_ID + i, ""))) {
				return true;
			}
		}
		return false;
	}

	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}

	protected void showRemoveAdsButton() {
		setShowRemoveAdsButton(true);
	}

	protected void hideRemoveAdsButton() {
		setShowRemoveAdsButton(false);
	}

	protected void setShowRemoveAdsButton(boolean show) {
		View button = getRemoveAdsButton();
		if (button != null) {
			button.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** The id of the screen's root view. */
	protected abstract int getRootLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getLandscapeLayout();

	/** Called at start after every owned product went through onItemPurchased. */
	protected abstract void onRestoreFinished();

	protected abstract String getFlurryKey();

	protected abstract void onItemPurchased(String itemId, boolean purchased);

	/** The message telling the user how a purchase of itemId went. */
	protected abstract String getItemPurchasedNotification(String itemId, boolean purchased);

	protected abstract String getRemoveAdsPurchaseId();

	/** The button that buys remove-ads, or null when the screen has none. */
	protected abstract View getRemoveAdsButton();
}
