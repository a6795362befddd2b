/*
 * Validates the two fields, sends them to the server on a background task and turns the reply into
 * an error dialog or a stored login. Empty fields are rejected before any request is made.
 */
package com.rennenor.smartglass.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rennenor.smartglass.R;
import com.rennenor.smartglass.util.OneComAppPrefs;
import com.rennenor.smartglass.util.PdfServerRequest;

import java.io.IOException;

/**
 * Signs the user in. A good login stores isLoggedIn and the account's user key as the guid that
 * the products list sends, and returns result 1 to CustomPDFViewerActivity.
 */
public class LoginScreen extends Activity implements View.OnClickListener {

	private EditText userName;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userName = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.loginSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The user name is trimmed, so a name of only spaces becomes "" and is rejected; the
		// password is kept exactly as typed.
		final String user = userName.getText().toString().trim();
		final String pass = password.getText().toString();
		if (user.equals("") || pass.equals("")) {
			showMessage("Please enter your user name and password.");
			return;
		}
		// The request runs off the main thread; onPostExecute then runs on the main thread, where
		// dialogs and preferences are touched.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					return PdfServerRequest.login(user, pass);
				} catch (IOException e) {
					// Any IOException, including the one thrown for a non-200 status, becomes
					// null, which is reported as a connection error.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String userKey) {
				if (userKey == null) {
					showMessage(CustomPDFViewerActivity.CONNECTION_ERROR_MESSAGE);
				} else if (userKey.equals("invalid_login")) {
					showMessage("Invalid user name or password.");
				} else {
					OneComAppPrefs.getSingleInstance().getAppPrefs().edit()
							.putBoolean("isLoggedIn", true).putString("guid", userKey).commit();
					// commit finishes writing the preferences before the caller is told of success
					// by result 1.
					setResult(1);
					finish();
				}
			}
		}.execute();
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(CustomPDFViewerActivity.MSG_OK_TEXT, null).show();
	}
}
