/*
 * Shows the server's more-info page in a WebView that has the app's own WebViewClient.
 */
package com.rennenor.smartglass.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.rennenor.smartglass.R;
import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.util.AppWebViewClient;

public class MoreInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfo);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new AppWebViewClient(this));
		// SERVER_URL is read when the activity is created, so a changed server address applies to
		// the next opening.
		webView.loadUrl(Constants.SERVER_URL + "/moreinfo");
	}
}
