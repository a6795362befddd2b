/*
 * Application subclass that holds process-wide state: a check for a connected network and the flag
 * for whether the register popup was closed.
 */
package com.rennenor.smartglass;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppDelegate extends Application {

	// Set when the register popup is closed; it lasts as long as the process.
	private boolean closedPopup = false;

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, so that case returns false
		// instead of throwing.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isClosedPopup() {
		return closedPopup;
	}

	public void setClosedPopup(boolean closedPopup) {
		this.closedPopup = closedPopup;
	}
}
