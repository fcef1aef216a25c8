// Stand-in for the Play Store's in-app billing service (com.android.vending.billing). It owns
// nothing and sells nothing; only a test's own call to addOwnedProduct gives it a purchase.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {

	private static final List<String> ownedProducts = new ArrayList<String>();

	private InAppBillingService() {
	}

	/** The product ids the user owns. */
	public static synchronized List<String> getOwnedProducts() {
		return new ArrayList<String>(ownedProducts);
	}

	/** For tests: makes the store report the product as owned. */
	public static synchronized void addOwnedProduct(String productId) {
		if (!ownedProducts.contains(productId)) {
			ownedProducts.add(productId);
		}
	}

	/** For tests: the store owns nothing again. */
	public static synchronized void reset() {
		ownedProducts.clear();
	}
}
