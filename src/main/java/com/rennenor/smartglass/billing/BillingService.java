/*
 * Reports itself, and whether the store supports billing, to BillingHelper when created. It then
 * forwards purchase requests to PlayBilling and passes the store's answers back.
 */
package com.rennenor.smartglass.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.PlayBilling;

/**
 * Connects BillingHelper to Google Play's in-app billing while the service runs.
 */
public class BillingService extends Service implements PlayBilling.Listener {

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, BillingHelper.isBillingSupported stays false and Buy does nothing.
		BillingHelper.connected(this, PlayBilling.checkBillingSupported());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; BillingHelper reaches the service through its static reference.
		return null;
	}

	void requestPurchase(Context context, String productId) {
		PlayBilling.requestPurchase(context, productId, this);
	}

	@Override
	public void onPurchaseStateChanged(String productId, int purchaseState) {
		BillingHelper.purchaseStateChanged(productId, purchaseState);
	}
}
