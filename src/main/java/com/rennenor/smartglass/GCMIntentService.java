/*
 * Handles GCM callbacks: registration only logs the id, and each pushed message has its "message"
 * extra copied into a new broadcast sent through the given context.
 */
package com.rennenor.smartglass;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM's intents; a pushed message is broadcast to CustomPDFViewerActivity, which shows it.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The superclass takes the sender id that registration uses.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("GCMIntentService", "Device registered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Intent displayMessage = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
		// Only the "message" extra is forwarded; if the push lacks it, the broadcast carries null.
		displayMessage.putExtra("message", intent.getStringExtra("message"));
		context.sendBroadcast(displayMessage);
	}
}
