/*
 * Tests of push messages and GCM registration. A broadcast message is shown as an alert whose OK
 * reloads the list. The registration id issued on the first start is sent with the products
 * request of later starts.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.rennenor.smartglass.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class PushTest extends AppTest {

	@Test
	public void pushedMessageShowsAndOkReloadsTheList() throws Exception {
		CustomPDFViewerActivity activity = start();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the started services makes getNextStartedService below return the service
		// started for this message.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", "The winter issue is out"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The system runs the service that the GCM receiver started.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("The winter issue is out", alertMessage());

		addMagazine("Winter Issue");
		// The magazine is added before OK so that the reload triggered by OK finds four rows.
		clickOk();
		waitForRows(activity, 4);
	}

	@Test
	public void laterStartsSendTheRegistrationIdIssuedAtTheFirst() {
		start();
		// The first start's products request sends an empty id. Only a later start sends the id
		// stored by registration.
		assertEquals("", server.lastRegId);
		String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		assertTrue(regId.length() > 0);
		start();
		assertEquals(regId, server.lastRegId);
	}
}
