/*
 * Command-line entry point that runs the app in Robolectric and prints what a user would see. main
 * turns each argument into a system property and runs the nested JUnit test. The test starts the
 * activity, starts the billing service it asked for and idles the main looper. It then prints any
 * dialog and every list row with its cover state. In offline mode it waits, drops the network and
 * starts a second activity in the same process.
 */
package com.rennenor.smartglass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenor.smartglass.activity.CustomPDFViewerActivity;
import com.rennenor.smartglass.billing.BillingService;
import com.rennenor.smartglass.model.PdfInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric, its host here, as the launcher would, and prints its rows and any
 * dialog it shows. Arguments: "tablet" picks the tablet layout; "offline" then turns the network off
 * once the app has saved its list, and starts the app again. The server is -Dsmartglass.server.
 */
public class Launcher {

	public static void main(String[] args) {
		for (String arg : args) {
			// For example "tablet" becomes smartglass.tablet=true, which Boolean.getBoolean reads
			// in run.
			System.setProperty("smartglass." + arg, "true");
		}
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed, so scripts can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		@Test
		public void run() throws Exception {
			if (Boolean.getBoolean("smartglass.tablet")) {
				// The sw600dp qualifier selects the tablet resources, whose rows hold two
				// magazines.
				RuntimeEnvironment.setQualifiers("sw600dp");
			}
			CustomPDFViewerActivity activity = startAndPrint();
			if (Boolean.getBoolean("smartglass.offline")) {
				System.out.println("-- waiting for the app to save its list, then offline --");
				// The main looper keeps running for 10.5 seconds before the network is removed.
				idle(10500);
				// With no active network, AppDelegate.isNetworkAvailable returns false for the
				// second start.
				shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
						.setActiveNetworkInfo(null);
				startAndPrint();
			}
		}

		private CustomPDFViewerActivity startAndPrint() throws InterruptedException {
			CustomPDFViewerActivity activity = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup().get();
			// The system starts the billing service that the app asks for.
			Robolectric.buildService(BillingService.class, shadowOf(activity).getNextStartedService()).create();
			// Posted results, such as the products list reply, run only while the main looper is
			// idled.
			idle(3000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			ListView list = (ListView) activity.findViewById(R.id.list);
			ListAdapter adapter = list.getAdapter();
			// With no adapter, for example when only an error dialog showed, no rows are printed.
			int rows = adapter == null ? 0 : adapter.getCount();
			View[] views = new View[rows];
			for (int i = 0; i < rows; i++) {
				// Each row is bound to a new view so that every one keeps its own cover fetch.
				views[i] = adapter.getView(i, null, list);
			}
			// Covers come in the background.
			idle(1500);
			for (int i = 0; i < rows; i++) {
				Object item = adapter.getItem(i);
				// Phone items are single PdfInfo and tablet items are two-element arrays; wrapping
				// lets one loop handle both.
				PdfInfo[] columns = item instanceof PdfInfo[] ? (PdfInfo[]) item : new PdfInfo[] { (PdfInfo) item };
				StringBuilder row = new StringBuilder("Row " + (i + 1) + ":");
				int[][] ids = { { R.id.title, R.id.date, R.id.freePaid, R.id.view_display },
						{ R.id.title1, R.id.date1, R.id.freePaid1, R.id.view_display1 } };
				// The null second column of an odd last row ends the loop; with three magazines on
				// a tablet, row 2 prints only the third.
				for (int column = 0; column < columns.length && columns[column] != null; column++) {
					row.append(column > 0 ? "   ||" : "");
					for (int id : ids[column]) {
						row.append("  ").append(((TextView) views[i].findViewById(id)).getText()).append(" |");
					}
					String cover = columns[column].getImageString();
					// null means the fetch has not finished, "" means the server had no cover, and
					// anything else is a fetched image.
					row.append(cover == null ? "  cover not loaded" : cover.isEmpty() ? "  no cover" : "  cover");
				}
				System.out.println(row);
			}
			return activity;
		}

		private static void idle(long millis) throws InterruptedException {
			// The main looper is idled every 50 ms until the deadline, so background results
			// posted meanwhile are delivered.
			for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
