/*
 * Shows a list of magazine PDFs fetched from a server, using one list layout on phones and another
 * on tablets, and falls back to data saved on the device when there is no network or a request
 * fails. onCreate wires the views, starts the billing service and schedules a Timer that saves the
 * current list offline every ten seconds. onStart registers with GCM and a push-message receiver,
 * then loads the list only if no adapter exists yet. AsyncCallApi fetches and parses the list into
 * pdfInfoCache or pdfInfoArrayCache, or records an error code, and then posts to mHandler, which
 * either shows an error dialog or creates or refreshes the adapter. onResume may show a
 * registration popup whose submit, decline and close handlers record the outcome, and completed
 * purchases reach mTransactionHandler, which starts a download through the adapter.
 */
package com.rennenor.smartglass.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rennenor.smartglass.AppDelegate;
import com.rennenor.smartglass.R;
import com.rennenor.smartglass.billing.BillingHelper;
import com.rennenor.smartglass.billing.BillingService;
import com.rennenor.smartglass.model.PdfInfo;
import com.rennenor.smartglass.util.LazyListAdapter;
import com.rennenor.smartglass.util.LazyListAdapterForTab;
import com.rennenor.smartglass.util.OneComAppPrefs;
import com.rennenor.smartglass.util.OnecomsOfflineDataManager;
import com.rennenor.smartglass.util.PdfServerRequest;
import com.rennenor.smartglass.util.ResponseParser;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

public class CustomPDFViewerActivity extends Activity implements View.OnClickListener {
	public static final String CONNECTION_ERROR_MESSAGE = "Error occured while connecting to server. \nPlease try again.";
	public static final String CONNECTION_ERROR_TITLE = "Connection error";
	public static final String MSG_OK_TEXT = "OK";
	public static final String SERVER_ERROR_MESSAGE = "Fault error at server.";
	public static final String SERVER_ERROR_TITLE = "Server error";

	/**
	 * Server replies that AsyncCallApi treats as errors instead of parsing them as a product list.
	 */
	public static final String invalid_user_key = "invalid_user_key";
	public static final String no_records = "no_records";
	public static final String user_key_can_not_be_empty = "user_key_can_not_be_empty";
	private OneComAppPrefs appPrefs;
	private Dialog captureDataPopUpDialog;
	private TextView email;
	/**
	 * Set by a task's onPostExecute to one of the three error codes. mHandler shows a dialog for
	 * it and resets it to null, so the next message draws the list again.
	 */
	private String errorResponse;
	private TextView firstName;
	private Button instructionsButton;
	private TextView lastName;
	private Button loginButton;
	/**
	 * onDestroy cancels this task when it is set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	private ListView magazineList;
	private LazyListAdapter magazineListAdapter;

	private LazyListAdapterForTab magazineListTabAdapter;

	private OnecomsOfflineDataManager offlineDataManager;

	private String regId;

	/**
	 * Created in onCreate and cancelled in onDestroy, so SaveOfflineData runs only while the
	 * activity exists.
	 */
	private Timer saveDataOffline;

	/**
	 * Each task's onPreExecute replaces this with a new progress dialog, and every handler below
	 * dismisses it if it is still showing.
	 */
	private ProgressDialog spinner;

	private ToggleButton trashButton;

	/**
	 * Only one of these caches is used, chosen by isTablet: phones keep a flat list and tablets a
	 * list of PdfInfo arrays. Both stay null until the first load finishes, online or offline.
	 */
	private ArrayList<PdfInfo> pdfInfoCache = null;
	private ArrayList<PdfInfo[]> pdfInfoArrayCache = null;

	/**
	 * The tasks overwrite this with the stored guid, or with "NEW" when none is stored.
	 */
	private String guid = "NEW";

	/**
	 * Tracks the orientation last reported to onConfigurationChanged.
	 */
	private Boolean isLandscape = false;

	View captureDataPopUpView = null;

	/**
	 * Read from a resource flag in initUI and again in onStart. Every handler uses it to pick the
	 * matching cache and adapter.
	 */
	boolean isTablet = false;
	/**
	 * Created along with the activity on the main thread, so its messages run there and can touch
	 * views. An empty message means the current cache or errorResponse is ready to show.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// UI work is skipped once the activity is finishing, but the spinner below is still
			// dismissed.
			if (!isFinishing()) {

				if (errorResponse != null) {
					if (spinner != null && spinner.isShowing()) {
						spinner.dismiss();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							CustomPDFViewerActivity.this);

					// no_records gets its own message; invalid_user_key and
					// user_key_can_not_be_empty share the invalid-token message.
					if (errorResponse.equals(no_records)) {
						builder.setMessage(
								"There are no released magazines to display.")
								.setTitle("")
								.setCancelable(false)
								.setPositiveButton(
										MSG_OK_TEXT,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
					} else {
						builder.setMessage(
								"User token is invalid.\nPlease contact administrator.")
								.setTitle("")
								.setCancelable(false)
								.setPositiveButton(
										MSG_OK_TEXT,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
					}
					AlertDialog alert = builder.create();
					alert.show();
					errorResponse = null;
				}
				else
				{
					if (isTablet) {
						// The first result creates the adapter and attaches it. Later results call
						// refresh on the same adapter, and the non-null adapter also stops onStart
						// from loading the list again.
						if (magazineListTabAdapter == null) {
							magazineListTabAdapter = new LazyListAdapterForTab(
									CustomPDFViewerActivity.this,
									R.layout.list_row, pdfInfoArrayCache);
							magazineList.setAdapter(magazineListTabAdapter);
						} else {
							magazineListTabAdapter.refresh(pdfInfoArrayCache);
						}
					} else {
						if (magazineListAdapter == null) {
							magazineListAdapter = new LazyListAdapter(
									CustomPDFViewerActivity.this,
									R.layout.list_row, pdfInfoCache);
							magazineList.setAdapter(magazineListAdapter);
						} else {
							magazineListAdapter.refresh(pdfInfoCache);
						}
					}
				
				}
			}

			if (spinner != null && spinner.isShowing()) {
				spinner.dismiss();
			}
		}

	};
	/**
	 * Used when the fetch fails with anything except a SocketException. It loads the saved offline
	 * list for the device type and passes it to mHandler, so the screen still shows the last saved
	 * content.
	 */
	Handler ConnectionErrorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (spinner != null && spinner.isShowing()) {
				spinner.dismiss();
			}
			if (!isFinishing()) {
			if (isTablet) {
				pdfInfoArrayCache = offlineDataManager
						.getOfflineDataForTab();
			} else {
				pdfInfoCache = offlineDataManager.getOfflineDataForPhone();
			}

			mHandler.sendEmptyMessage(0);
			}
		}

	};
	/**
	 * Shows the connection error with no offline fallback; pressing OK closes the activity.
	 */
	Handler socketExceptionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (spinner != null && spinner.isShowing()) {
				spinner.dismiss();
			}
			if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CustomPDFViewerActivity.this);
			builder.setMessage(CONNECTION_ERROR_MESSAGE)
					.setTitle(CONNECTION_ERROR_TITLE)
					.setCancelable(false)
					.setPositiveButton(MSG_OK_TEXT,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									CustomPDFViewerActivity.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			}
		}

	};

	/**
	 * Shows the same dialog as socketExceptionHandler, and OK also finishes the activity.
	 */
	Handler soapExceptionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (spinner != null && spinner.isShowing()) {
				spinner.dismiss();
			}
			if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CustomPDFViewerActivity.this);
			builder.setMessage(CONNECTION_ERROR_MESSAGE)
					.setTitle(CONNECTION_ERROR_TITLE)
					.setCancelable(false)
					.setPositiveButton(MSG_OK_TEXT,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									CustomPDFViewerActivity.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			}
		}

	};

	private String TAG = "CustomPDFViewerActivity";
	/**
	 * Registered with BillingHelper in onCreate. For each completed transaction it logs the latest
	 * purchase and, only if it was purchased, asks the adapter for the current device type to
	 * download.
	 */
	public Handler mTransactionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "Transaction complete");
			Log.i(TAG,
					"Transaction status: "
							+ BillingHelper.latestPurchase.purchaseState);
			Log.i(TAG,
					"Item purchased is: "
							+ BillingHelper.latestPurchase.productId);

			if (isTablet) {
				if (BillingHelper.latestPurchase.isPurchased()) {
					magazineListTabAdapter.download();
				}
			} else {
				if (BillingHelper.latestPurchase.isPurchased()) {
					magazineListAdapter.download();
				}
			}

		}
	};

	/**
	 * Runs on the Timer thread and reads whichever cache matches the device type. Until the list
	 * has loaded that cache is null, and the list saved earlier stays.
	 */
	TimerTask SaveOfflineData = new TimerTask() {

		@Override
		public void run() {
			if (((AppDelegate) getApplication())
					.isNetworkAvailable(CustomPDFViewerActivity.this)
					&& (isTablet ? pdfInfoArrayCache : pdfInfoCache) != null) {
				if (isTablet) {
					offlineDataManager
							.saveDataAsOfflineForTab(pdfInfoArrayCache);
				} else {
					offlineDataManager
							.saveDataAsOfflineForPhone(pdfInfoCache);
				}
			}
		}
	};

	/**
	 * Runs on every start. The list loads only when the adapter for the device type is still null,
	 * so coming back from another activity keeps the list already shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		checkNotNull("http://203.0.113.10:12345/gcm-demo", "SERVER_URL");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

		GCMRegistrar.checkDevice(this);

		// Read again here because onStart runs before anything below uses the flag.
		isTablet = getResources()
				.getBoolean(R.bool.isTablet);
		GCMRegistrar.checkManifest(this);

		// Pushed messages reach mHandleMessageReceiver, which shows them in a dialog.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

		regId = GCMRegistrar.getRegistrationId(this);

		// An empty registration id means the device is not yet registered, so registration starts
		// here.
		if (regId.equals("")) {			
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			Log.i(TAG,
					"Attempting to register device is already registered.");
		} else {
			Log.i(TAG, "Device is already registered.");		
		}

		// Lets the screen follow the sensor into any of the four rotations.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		if (isTablet) {
			if (magazineListTabAdapter == null) {
				callGetProduct();
			}
		} else {
			if (magazineListAdapter == null) {
				
				callGetProduct();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// checks the orientation of the screen for landscape and portrait
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLandscape = false;
		}

	}

	public void onResume() {
		super.onResume();

		Log.e(TAG, String.valueOf(((AppDelegate) getApplication())
				.isClosedPopup()));

		// The popup shows only until the user registers or declines, which sets isUserRegistered
		// to 1, or closes it, which sets the app-wide closed flag for the rest of the process. One
		// still showing when the activity resumes stays, and no second one opens over it.
		if (!((AppDelegate) getApplication()).isClosedPopup()) {
			if (appPrefs.getAppPrefs().getInt("isUserRegistered", 0) == 0
					&& (captureDataPopUpDialog == null || !captureDataPopUpDialog.isShowing())) {
				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				captureDataPopUpDialog = new Dialog(this,
						R.style.popupBackgroundStyle);
				captureDataPopUpView = layoutInflater.inflate(
						R.layout.datacapturescreen, null);
				// The feature must be requested before setContentView.
				captureDataPopUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				captureDataPopUpDialog.setContentView(captureDataPopUpView);

				firstName = (TextView) captureDataPopUpView
						.findViewById(R.id.firstName);
				lastName = (TextView) captureDataPopUpView
						.findViewById(R.id.lastName);
				email = (TextView) captureDataPopUpView
						.findViewById(R.id.emailid);

				if (isTablet) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Integer division runs before multiplying: a 1280x800 tablet in landscape
						// gives 1280/4*2 = 640 by 800/8*5 = 500 pixels, and a width of 1281 still
						// gives 320*2 = 640.
						captureDataPopUpDialog.getWindow().setLayout(
								getResources().getDisplayMetrics().widthPixels
										/ 4 * 2,
								getResources().getDisplayMetrics().heightPixels
										/ 8 * 5);
					} else {
						captureDataPopUpDialog.getWindow().setLayout(
								getResources().getDisplayMetrics().widthPixels
										/ 4 * 3,
								getResources().getDisplayMetrics().heightPixels
										/ 6 * 2);
					}
				} else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						captureDataPopUpDialog.getWindow().setLayout(
								getResources().getDisplayMetrics().widthPixels
										/ 4 * 3,
								getResources().getDisplayMetrics().heightPixels
										/ 8 * 6);
					} else {
						// For example, a 720x1280 phone in portrait gives 720/8*7 = 630 wide by
						// 1280/4*2 = 640 high.
						captureDataPopUpDialog.getWindow().setLayout(
								getResources().getDisplayMetrics().widthPixels
										/ 8 * 7,
								getResources().getDisplayMetrics().heightPixels
										/ 4 * 2);
					}
				}

				// Not cancelable, so Back or an outside tap does not close it; only the submit,
				// decline and close handlers do.
				captureDataPopUpDialog.setCancelable(false);
				captureDataPopUpDialog.show();
			}

		}
	}

	/**
	 * When online, the list loads through AsyncCallApi with a spinner. When offline, the saved
	 * list is loaded straight into the cache and sent to mHandler, with no spinner.
	 */
	private void callGetProduct() {
		if (((AppDelegate) getApplication()).isNetworkAvailable(getApplicationContext())) {
			new AsyncCallApi().execute();
		} else {
			if (isTablet) {
				pdfInfoArrayCache = offlineDataManager.getOfflineDataForTab();
			} else {
				pdfInfoCache = offlineDataManager
						.getOfflineDataForPhone();
			}
			
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * initUI must run before displayLoginButton, which reads loginButton, and appPrefs must be set
	 * before displayLoginButton reads the login flag.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		OneComAppPrefs.setContext(this);

		appPrefs = OneComAppPrefs.getSingleInstance();
		offlineDataManager = OnecomsOfflineDataManager.getSingleInstance();
		initUI();
		displayLoginButton();
		magazineList = (ListView) findViewById(R.id.list);

		// The handler has to be registered so that a finished purchase can call back into this
		// activity.
		startService(new Intent(this, BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);

		// Creates the saveDataOffline object of type Timer class
		saveDataOffline = new Timer();


		/**
		 * schedule() of Timer class takes three parameters 1. object of type
		 * TimerTask that is going to perform certain action on given interval
		 * of time 2. Value of type long that specifies after how much time the
		 * action should be performed It sets the time after which the function
		 * call specified in the TimerTask object. 3. value of type long the
		 * specifies the interval period after the time of perform function
		 * specified in TimerTask object.
		 */
		saveDataOffline.schedule(SaveOfflineData, 0, 10000);
	}

	/**
	 * Looks up the buttons and the list, and attaches this activity as the click listener for the
	 * instructions and login buttons.
	 */
	private void initUI() {
		isTablet = getResources().getBoolean(
				R.bool.isTablet);
		instructionsButton = (Button) findViewById(R.id.instructionsButton);

		instructionsButton.setOnClickListener(this);

		trashButton = (ToggleButton) findViewById(R.id.imageButton2);

		loginButton = (Button) findViewById(R.id.loginBtn);
		loginButton.setOnClickListener(this);
		magazineList = (ListView) findViewById(R.id.list);
	}

	public void changeDeleteButtonBackGround() {

		// Posted to the UI thread so callers on other threads can reset the trash button's image
		// and checked state, so that its next tap turns delete mode on again.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				trashButton.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.recycle_icon_disible));
				trashButton.setChecked(false);

			}
		});

	}

	/**
	 * Errors from unregistering the receiver or from GCM cleanup are ignored so that
	 * super.onDestroy still runs.
	 */
	protected void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		// The offline saves end with the activity, so they never write a stale list.
		saveDataOffline.cancel();
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Reloads the list the same way onStart does, but runs even when an adapter already exists.
	 */
	public void onRefreshClick(View view) {
		
		callGetProduct();
	}

	public void onMoreInfoClick(View v) {
		Intent intent = new Intent(this, MoreInfo.class);
		startActivity(intent);
	}

	/**
	 * Closes the popup without saving anything. The app-wide flag stops the popup from showing
	 * again until the process ends, but isUserRegistered stays 0.
	 */
	public void onCloseClick(View view) {
		if (captureDataPopUpDialog != null && captureDataPopUpDialog.isShowing()) {
			captureDataPopUpDialog.dismiss();
		}
		((AppDelegate) getApplication()).setClosedPopup(true);
		Log.e(TAG, String.valueOf(((AppDelegate) getApplication()).isClosedPopup()));
	}

	/**
	 * If any of the three fields is empty, an alert is shown and nothing is sent. Otherwise, when
	 * online, the details go to the server on a background thread together with the stored guid.
	 */
	public void onSubmitClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CustomPDFViewerActivity.this);
		if (firstName.getText().toString().equals("")
				|| lastName.getText().toString().equals("")
				|| email.getText().toString().equals("")) {
			builder.setMessage("All Fields are mandatory")
					.setTitle("")
					.setCancelable(false)
					.setPositiveButton(MSG_OK_TEXT,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.dismiss();

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return;

		} else {
			if (((AppDelegate) getApplicationContext()).isNetworkAvailable(this)) {
				new Thread(new Runnable() {
					public void run() {
						if (appPrefs != null) {
							guid = appPrefs.getAppPrefs().getString("guid",
									"ERROR");

							// "ERROR" is the default returned when no guid is stored; in that case
							// nothing is sent.
							if (!guid.equals("ERROR")) {
								String response = PdfServerRequest
										.registerUserDetails(
												guid,
												firstName.getText().toString()
														.trim(),
												lastName.getText().toString()
														.trim(),
												email.getText().toString()
														.trim());

								// Only an "updated" reply stores isUserRegistered = 1 and closes
								// the popup on the UI thread. Any other reply changes nothing and
								// shows nothing.
								if (response.equals("updated")) {
									appPrefs.getAppPrefs()
											.edit()
											.putInt("isUserRegistered",
													1)
											.commit();
									System.out.println("Updated...");
									runOnUiThread(new Runnable() {
										public void run() {
											if (captureDataPopUpDialog != null
													&& captureDataPopUpDialog
															.isShowing()) {
												captureDataPopUpDialog
														.dismiss();
											}
											Toast.makeText(
													CustomPDFViewerActivity.this,
													"Your details has been submitted successfully",
													Toast.LENGTH_LONG).show();
										}

									});

								}

							}
						}
					}

				}).start();
			} else {
				AlertDialog alert = displayNoNetworkAvailable();
				alert.show();
			}

		}
	}

	/**
	 * Returns the dialog without showing it; the caller calls show.
	 */
	private AlertDialog displayNoNetworkAvailable(){
		AlertDialog.Builder builder = new AlertDialog.Builder(CustomPDFViewerActivity.this);
		builder.setMessage("Error occured while connecting to server.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
		
	}
	/**
	 * Declining stores the same flag as a successful submit, so onResume never shows the popup
	 * again.
	 */
	public void onNoThanksClick(View view) {
		Log.e(TAG, "noThanks");
		appPrefs.getAppPrefs().edit().putInt("isUserRegistered", 1).commit();
		if (captureDataPopUpDialog != null && captureDataPopUpDialog.isShowing()) {
			captureDataPopUpDialog.dismiss();
		}
	}

	/**
	 * The toggle's checked state sets the adapter's delete mode and picks the button image.
	 * notifyDataSetChanged then redraws the rows in that mode. Without an adapter nothing else
	 * happens.
	 */
	public void onDeleteClick(View view) {

		if (isTablet) {
			if (magazineListTabAdapter != null) {
				boolean deletebuttonOnState = ((ToggleButton) view)
						.isChecked();

				if (deletebuttonOnState) {
					((ToggleButton) view)
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.recycle_icon_enable));
					magazineListTabAdapter.setReadyToDelete(true);
				} else {
					((ToggleButton) view)
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.recycle_icon_disible));
					magazineListTabAdapter.setReadyToDelete(false);
				}

				magazineListTabAdapter.notifyDataSetChanged();
			}
		} else {
			if (magazineListAdapter != null) {
				boolean deletebuttonOnState = ((ToggleButton) view)
						.isChecked();

				if (deletebuttonOnState) {
					((ToggleButton) view)
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.recycle_icon_enable));
					magazineListAdapter.setReadyToDelete(true);
				} else {
					((ToggleButton) view)
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.recycle_icon_disible));
					magazineListAdapter.setReadyToDelete(false);
				}

				magazineListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Throws a NullPointerException whose message is the error_config string filled in with the
	 * name of the missing setting.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	/**
	 * Hides the login button when the stored isLoggedIn flag is true; otherwise the button keeps
	 * its visibility from the layout.
	 */
	private void displayLoginButton() {

		boolean isLoggedIn = appPrefs.getAppPrefs().getBoolean("isLoggedIn",
				false);

		if (isLoggedIn) {
			loginButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A result code of 1 hides the login button and reloads the list. The request code is not
	 * checked, so any activity started for a result that returns 1 has the same effect.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 1) {
			loginButton.setVisibility(View.GONE);
			
			callGetProduct();
		}
	}

	/**
	 * Broadcast receiver to check for message sent from server and then shown
	 * on screen
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		// Shows the intent's "message" extra in a dialog whose OK button reloads the list.
		public void onReceive(Context context, Intent intent) {

			String notificationMessage = intent.getExtras().getString(
					"message");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					CustomPDFViewerActivity.this);
			builder.setMessage(notificationMessage);
			AlertDialog alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, MSG_OK_TEXT,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callGetProduct();
						}
					});
			alertDialog.show();
		}
	};

	/**
	 * onPreExecute shows the spinner, doInBackground fetches the list, and onPostExecute runs on
	 * the UI thread to store the result and notify mHandler.
	 */
	public class AsyncCallApi extends AsyncTask<Void, Integer, Void> {

		private String response;

		@Override
		protected void onPostExecute(Void result) {

			// A null response means the request threw; the exception's handler has already
			// dismissed the spinner and shown the error or the offline list.
			if (response != null) {
				if (response.equals(invalid_user_key)
						|| response.equals(no_records)
						|| response.equals(user_key_can_not_be_empty)) {
					errorResponse = response;
				} else {
					if (isTablet) {
						pdfInfoArrayCache = ResponseParser
								.parseProductsListResponseForTab(response,
										CustomPDFViewerActivity.this);
					} else {
						pdfInfoCache = ResponseParser.parseProductsListResponse(
								response, CustomPDFViewerActivity.this);
					}
				}

				// Both error codes and parsed lists reach the screen through mHandler, which
				// chooses between a dialog and the list.
				mHandler.sendEmptyMessage(0);

				
			}

		}

		@Override
		protected void onPreExecute() {

			spinner = new ProgressDialog(CustomPDFViewerActivity.this);
			spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spinner.setMessage("Loading");
			spinner.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (appPrefs != null) {
				// A missing guid comes back as the "ERROR" default and is sent as "NEW".
				guid = appPrefs.getAppPrefs().getString("guid", "ERROR");

				if (guid.equals("ERROR")) {
					guid = "NEW";
				}
			}

			// A SocketException, such as a refused connection, goes to socketExceptionHandler,
			// which shows the connection error. Other failures go to ConnectionErrorHandler,
			// which loads the offline data.
			try {
				response = PdfServerRequest.getProductsList(regId, guid);
				
				
			} catch (SocketException se) {
				socketExceptionHandler.sendEmptyMessage(0);
			} catch (ClientProtocolException e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			} catch (IOException e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			} catch (Exception e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}

			return null;
		}

	}
	
	/**
	 * Makes the same request as AsyncCallApi, but a normal reply is not parsed. mHandler then
	 * redraws the list from whatever the caches already hold.
	 */
	public class AsyncUserCallApi extends AsyncTask<Void, Integer, Void> {
		
		private String response;
		
		@Override
		protected void onPostExecute(Void result) {
			
			if (response != null) {
				if (response.equals(invalid_user_key)
						|| response.equals(no_records)
						|| response.equals(user_key_can_not_be_empty)) {
						errorResponse = response;
				}
				
				mHandler.sendEmptyMessage(0);
				
			}
				
		}
		
		@Override
		protected void onPreExecute() {
		
			spinner = new ProgressDialog(CustomPDFViewerActivity.this);
			spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spinner.setMessage("Loading");
			spinner.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
		
			if (appPrefs != null) {
				guid = appPrefs.getAppPrefs().getString("guid", "ERROR");
				
				if (guid.equals("ERROR")) {
					guid = "NEW";
				}
			}
			
			try {
				response = PdfServerRequest.getProductsList(regId, guid);
				
				
			} catch (SocketException se) {
				
			} catch (ClientProtocolException e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			} catch (IOException e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			} catch (Exception e) {
				ConnectionErrorHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	/**
	 * Login starts with startActivityForResult so that onActivityResult can hide the button and
	 * reload the list when the login screen returns 1.
	 */
	@Override
	public void onClick(View v) {
		if (v == instructionsButton) {
			Intent instructionsIntent = new Intent();
			instructionsIntent.setClass(this, InstructionsScreen.class);
			startActivity(instructionsIntent);
		} else if (v == loginButton) {
			Intent loginScreen = new Intent();
			loginScreen.setClassName(this, LoginScreen.class.getName());
			startActivityForResult(loginScreen, 0);
		}
	}
}
