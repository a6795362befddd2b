package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client helper, which no registry here serves, and through register for
 * the GCM service itself, which these machines lack: it issues and keeps the registration id.
 */
public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8, this device has " + Build.VERSION.SDK_INT);
		}
	}

	/** The app must declare the service that GCM hands its intents to. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceName(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("The manifest does not declare " + serviceName(context).getClassName());
		}
	}

	/** The id issued by register, or "" before the device is registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		// The id is issued here at once. The real helper asks the GCM service, which answers
		// later.
		String regId = "APA91-" + UUID.randomUUID();
		prefs(context).edit().putString("regId", regId).commit();
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setComponent(serviceName(context)).putExtra("registration_id", regId));
	}

	public static void onDestroy(Context context) {
		// The stand-in holds no receiver or connection to release.
	}

	static ComponentName serviceName(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
