package com.rennenor.smartglass.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This client class is used to display progress dialog while opening a link. 
 */
public class AppWebViewClient extends WebViewClient {
	
	private static final String LOADING_MSG = "Please Wait\n\nLoading...";
	private final Activity activity;
	private ProgressDialog dialog;
	
	public AppWebViewClient(Activity activity) {
		this.activity = activity;
	}
	@Override
    public void onPageFinished(WebView view, String url) {
        // The field holds the last shown dialog, and it may be null if the page started while the
        // activity was finishing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPageFinished(view, url);
    }
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// The dialog is only shown while the activity is alive; showing a dialog on a finishing
    	// activity can fail with a window error. A redirect starts the page again while the
    	// dialog still shows, and that one dialog stays until the page finishes.
    	if (!activity.isFinishing() && (dialog == null || !dialog.isShowing())) {
            // Cancelling the dialog, e.g. with Back, also finishes the activity, so the user
            // leaves the page instead of waiting on it.
            dialog = ProgressDialog.show(activity, "", LOADING_MSG, false,
                    true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
        }
    	super.onPageStarted(view, url, favicon);
    }

 }
