/*
 * Checks how Buy reacts to the store's answer and to whether billing is supported. Each test
 * starts the app against the test server, then creates the billing service the activity asked for.
 * The test then drives PlayBilling's test switches before clicking the buttons of rows it binds
 * itself. Supported and purchase answers must be set before the service is created or the click
 * happens, because the service reads support only in onCreate.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayBilling;
import com.rennenor.smartglass.R;
import com.rennenor.smartglass.billing.BillingHelper;
import com.rennenor.smartglass.billing.BillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends AppTest {

	@Test
	public void buyDownloadsOnlyAPurchasedMagazine() {
		CustomPDFViewerActivity activity = startWithBilling();
		// Dialogs from startup are cleared so that the later null check covers only this tap.
		ShadowDialog.reset();
		// On a phone, position 1 is the issue2 magazine; the store answers not purchased, as set
		// in AppTest.
		button(row(activity, 1), R.id.view_display).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("smartglass.issue2", BillingHelper.latestPurchase.productId);
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		// A not-purchased answer must show no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// Now the store answers purchased, so the same tap must download the file and count it
		// once on the server.
		PlayBilling.answerPurchasedForTest(true);
		button(row(activity, 1), R.id.view_display).performClick();
		waitUntilDownloaded(activity, 1, "issue2.pdf");
		// A new bind of the row must show View once the file is downloaded.
		assertEquals("View", text(row(activity, 1), R.id.view_display));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletBuyIsDisabledWithoutBillingAndDownloadsWhenPurchased() {
		// Support is off before start, so the service reports false and the tablet's second column
		// gets a disabled Buy.
		PlayBilling.setBillingSupportedForTest(false);
		CustomPDFViewerActivity activity = startWithBilling();
		View row = row(activity, 0);
		assertFalse(button(row, R.id.view_display1).isEnabled());

		PlayBilling.setBillingSupportedForTest(true);
		// A second service calls BillingHelper.connected again, this time with support on.
		Robolectric.buildService(BillingService.class).create();
		PlayBilling.answerPurchasedForTest(true);
		// Rebinding into the same view checks that the enabled state is refreshed rather than left
		// from the earlier bind.
		list(activity).getAdapter().getView(0, row, list(activity));
		assertTrue(button(row, R.id.view_display1).isEnabled());
		button(row, R.id.view_display1).performClick();
		waitUntil(() -> server.downloadCount("issue2.pdf") == 1);
		assertEquals("View", text(row(activity, 0), R.id.view_display1));
	}

	@Test
	public void aRowReusedFromADisabledBuyCanDownload() {
		PlayBilling.setBillingSupportedForTest(false);
		CustomPDFViewerActivity activity = startWithBilling();
		View row = row(activity, 1);
		assertFalse(button(row, R.id.view_display).isEnabled());
		// Position 0 is bound into the view that held the disabled button and must come back
		// enabled.
		list(activity).getAdapter().getView(0, row, list(activity));
		assertTrue(button(row, R.id.view_display).isEnabled());
	}

	/** Starts the app, then the billing service that it asked for, as the system would. */
	private CustomPDFViewerActivity startWithBilling() {
		CustomPDFViewerActivity activity = start();
		// getNextStartedService gives the intent the activity used to start the service.
		Robolectric.buildService(BillingService.class, shadowOf(activity).getNextStartedService()).create();
		return activity;
	}
}
