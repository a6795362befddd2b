package com.rennenor.smartglass.billing;

import android.content.Context;
import android.os.Handler;

import com.android.vending.billing.PlayBilling;

/**
 * The app's side of in-app billing: Buy asks the store through BillingService, and the store's
 * answer becomes latestPurchase before the completed handler is told.
 */
public class BillingHelper {

	public static class Purchase {
		public final String productId;
		public final int purchaseState;

		Purchase(String productId, int purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == PlayBilling.PURCHASED;
		}
	}

	/**
	 * Each store answer replaces this. The completed handler reads it after its empty message, so
	 * only the newest answer is seen.
	 */
	public static Purchase latestPurchase;

	private static Handler completedHandler;
	private static BillingService billingService;
	private static boolean billingSupported = false;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	/**
	 * Called by BillingService when it is created; until then purchases are ignored.
	 */
	static void connected(BillingService service, boolean supported) {
		billingService = service;
		billingSupported = supported;
	}

	/** False until BillingService has connected, and where the store does not support billing. */
	public static boolean isBillingSupported() {
		return billingService != null && billingSupported;
	}

	/**
	 * Does nothing, and tells no one, when billing is unsupported or not yet connected.
	 */
	public static void requestPurchase(Context context, String productId) {
		if (isBillingSupported()) {
			billingService.requestPurchase(context, productId);
		}
	}

	static void purchaseStateChanged(String productId, int purchaseState) {
		latestPurchase = new Purchase(productId, purchaseState);
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}
}
