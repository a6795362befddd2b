package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for Google Play's in-app billing service, which these machines lack. Every purchase
 * comes back cancelled (unpaid) unless a test's own call to answerPurchasedForTest says otherwise.
 */
public final class PlayBilling {

	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;

	public interface Listener {
		void onPurchaseStateChanged(String productId, int purchaseState);
	}

	private static boolean supported = true;
	private static boolean answerPurchased = false;

	private PlayBilling() {
	}

	public static boolean checkBillingSupported() {
		return supported;
	}

	/** The store answers later, on the main thread, as the real checkout does. */
	public static void requestPurchase(Context context, final String productId, final Listener listener) {
		final int purchaseState = answerPurchased ? PURCHASED : CANCELED;
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchaseStateChanged(productId, purchaseState);
			}
		});
	}

	public static void setBillingSupportedForTest(boolean billingSupported) {
		supported = billingSupported;
	}

	public static void answerPurchasedForTest(boolean purchased) {
		answerPurchased = purchased;
	}
}
