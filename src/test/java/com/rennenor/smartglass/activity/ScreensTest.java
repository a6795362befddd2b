/*
 * Tests of the screens reached from the list. They cover the register popup with its field check
 * and its close, no-thanks and submit paths, the login screen and how it changes the list, and the
 * instructions and more-info screens. The last includes the progress dialog that the web view
 * client shows while a page loads.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennenor.smartglass.AppDelegate;
import com.rennenor.smartglass.R;
import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.util.AppWebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	@Test
	public void registerPopupSendsTheDetailsOnce() {
		start();
		// After the stop-and-restart cycle the popup must be showing, because popup() is
		// dereferenced next.
		started.get(0).pause().stop().restart().start().resume();
		Dialog popup = popup();
		popup.findViewById(R.id.submitBtn).performClick();
		// Submitting with empty fields is refused with an alert.
		assertEquals("All Fields are mandatory", alertMessage());

		fill(popup);
		popup.findViewById(R.id.submitBtn).performClick();
		// The submit runs in the background, so the test waits for the popup to close. The single
		// map value then shows that exactly one registration was stored.
		waitUntil(() -> !popup.isShowing());
		assertEquals("[Ann Reader <ann@example.com>]", server.registrations.values().toString());
		assertEquals("Your details has been submitted successfully", ShadowToast.getTextOfLatestToast());
		// Once the details are sent, later starts must not offer the popup.
		start();
		assertNull(popup());
	}

	@Test
	public void popupNeedsTheNetworkAndCloseHidesItForThisRunAndNoThanksForGood() {
		start();
		fill(popup());
		// Going offline after filling in the fields makes submit fail with a server-error alert,
		// while the popup stays open to be closed.
		disconnect();
		popup().findViewById(R.id.submitBtn).performClick();
		assertEquals("Error occured while connecting to server.", alertMessage());
		// Close hides the popup only for this run. The flag on AppDelegate is reset by hand below,
		// as a new run would reset it, and No Thanks then hides the popup for later starts too.
		popup().findViewById(R.id.closeBtn).performClick();
		start();
		assertNull(popup());

		((AppDelegate) RuntimeEnvironment.getApplication()).setClosedPopup(false);
		start();
		popup().findViewById(R.id.noThanksBtn).performClick();
		start();
		assertNull(popup());
	}

	@Test
	public void loginStoresTheUserAndReloadsTheList() throws Exception {
		CustomPDFViewerActivity activity = start();
		activity.findViewById(R.id.loginBtn).performClick();
		// The login button starts the login screen for a result, and the test builds that screen
		// from the captured intent.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, login).setup().get();
		screen.findViewById(R.id.loginSubmit).performClick();
		assertEquals("Please enter your user name and password.", alertMessage());
		((TextView) screen.findViewById(R.id.userName)).setText("reader");
		((TextView) screen.findViewById(R.id.password)).setText("wrong");
		screen.findViewById(R.id.loginSubmit).performClick();
		// A wrong password is checked in the background. An alert beginning with Invalid appears,
		// and the screen stays open.
		waitUntil(() -> alertShowing() && alertMessage().startsWith("Invalid"));
		assertFalse(screen.isFinishing());

		((TextView) screen.findViewById(R.id.password)).setText("glass2026");
		screen.findViewById(R.id.loginSubmit).performClick();
		waitUntil(() -> screen.isFinishing());
		// A successful login finishes with result code 1. Handing that code back to the list hides
		// the login button and reloads the list, so the magazine added just before appears as a
		// fourth row.
		assertEquals(1, shadowOf(screen).getResultCode());
		addMagazine("Winter Issue");
		shadowOf(activity).receiveResult(login, 1, null);
		assertEquals(View.GONE, activity.findViewById(R.id.loginBtn).getVisibility());
		waitForRows(activity, 4);
		// The button stays hidden on a new start, so the login is kept beyond this activity.
		assertEquals(View.GONE, start().findViewById(R.id.loginBtn).getVisibility());
	}

	@Test
	public void instructionsAndMoreInfoOpenTheirScreens() {
		CustomPDFViewerActivity activity = start();
		activity.findViewById(R.id.instructionsButton).performClick();
		Intent instructions = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstructionsScreen.class.getName(), instructions.getComponent().getClassName());
		Robolectric.buildActivity(InstructionsScreen.class, instructions).setup();

		activity.findViewById(R.id.moreInfoButton).performClick();
		MoreInfo moreInfo = Robolectric.buildActivity(MoreInfo.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		WebView webView = (WebView) moreInfo.findViewById(R.id.webView);
		String url = Constants.SERVER_URL + "/moreinfo";
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		AppWebViewClient client = (AppWebViewClient) shadowOf(webView).getWebViewClient();
		// Starting a page shows a progress dialog. Starting and finishing a second URL dismisses
		// that same dialog.
		client.onPageStarted(webView, url, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		client.onPageStarted(webView, url + "/", null);
		client.onPageFinished(webView, url + "/");
		assertFalse(loading.isShowing());
	}

	private static void fill(Dialog popup) {
		((TextView) popup.findViewById(R.id.firstName)).setText("Ann");
		((TextView) popup.findViewById(R.id.lastName)).setText("Reader");
		((TextView) popup.findViewById(R.id.emailid)).setText("ann@example.com");
	}

	/** The register popup, if one is showing. */
	private static Dialog popup() {
		// Alerts are also in the shown list, so only a showing dialog that contains the first-name
		// field counts as the popup.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.firstName) != null) {
				return dialog;
			}
		}
		return null;
	}
}
