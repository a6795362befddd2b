package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's receiver: it hands each intent from GCM to the app's
 * GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// No wake lock is taken here, unlike the real receiver.
		context.startService(new Intent(intent).setComponent(GCMRegistrar.serviceName(context)));
	}
}
