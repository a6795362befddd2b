package com.rennenor.smartglass.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.model.PdfInfo;
import com.rennenor.smartglass.util.OneComAppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.MagazineServer;

/** Runs the app against the magazine server stand-in, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected MagazineServer server;
	/** The server's data folder: a copy of stubs/server/data that a test may change. */
	protected Path data;
	/** The activities started, in order, each destroyed after the test. */
	protected final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// Each test gets its own copy, so changes such as addMagazine never reach the stubs.
		data = Files.createTempDirectory("magazines");
		for (File file : new File("stubs/server/data").listFiles()) {
			Files.copy(file.toPath(), data.resolve(file.getName()));
		}
		// Port 0 lets the server pick a free port, which port() reads back.
		server = new MagazineServer(0, data);
		// Set before any activity starts, because requests read SERVER_URL on each call.
		Constants.SERVER_URL = "http://localhost:" + server.port();
		// Statics outlive one test's application here, as they never do on a device.
		Field prefs = OneComAppPrefs.class.getDeclaredField("singleInstance");
		// Cleared so that this test does not reach the previous test's preferences.
		prefs.setAccessible(true);
		prefs.set(null, null);
		// Each test starts with billing supported and purchases refused until the test says
		// otherwise.
		PlayBilling.setBillingSupportedForTest(true);
		PlayBilling.answerPurchasedForTest(false);
	}

	@After
	public void stop() {
		for (ActivityController<?> controller : started) {
			// Activities are destroyed before the server stops.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Starts the app as the launcher does and waits until the list or a dialog shows. */
	protected CustomPDFViewerActivity start() {
		ActivityController<CustomPDFViewerActivity> controller = Robolectric
				.buildActivity(CustomPDFViewerActivity.class).setup();
		started.add(controller);
		CustomPDFViewerActivity activity = controller.get();
		// Waits until either the adapter is set or an alert shows; after ten seconds the test
		// fails.
		waitUntil(() -> list(activity).getAdapter() != null || alertShowing());
		return activity;
	}

	/** Adds a fourth magazine, with issue1.pdf and no cover, to the server's catalogue. */
	protected void addMagazine(String name) throws IOException {
		// Appends one '|'-separated line. Price 0 makes it free, and the empty field gives no
		// cover.
		Files.write(data.resolve("catalogue.txt"), ("4|smartglass.issue4|" + name + "|2026-12-01|0|issue1.pdf||false\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	protected static void waitForRows(CustomPDFViewerActivity activity, int rows) {
		waitUntil(() -> list(activity).getAdapter().getCount() == rows);
	}

	protected static void waitUntil(Callable<Boolean> condition) {
		try {
			// Polls every 20 ms for up to ten seconds, idling the main looper first so that posted
			// results are seen.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
			}
		} catch (Exception e) {
			// An exception from the condition fails the test at once and is not retried.
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** True while a dialog other than a progress spinner is the latest one shown. */
	protected static boolean alertShowing() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog too, so it is excluded to tell waiting apart from a
		// message.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	protected static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the latest dialog's OK button. */
	protected static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ListView list(CustomPDFViewerActivity activity) {
		return (ListView) activity.findViewById(com.rennenor.smartglass.R.id.list);
	}

	/** Binds row position as the list does. */
	protected static View row(CustomPDFViewerActivity activity, int position) {
		ListView list = list(activity);
		// A null convertView builds a fresh row each time; rows returned earlier are not updated.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static Button button(View row, int id) {
		return (Button) row.findViewById(id);
	}

	/** The item at position, or the first column's item of a tablet row. */
	protected static PdfInfo item(CustomPDFViewerActivity activity, int position) {
		Object item = list(activity).getAdapter().getItem(position);
		return item instanceof PdfInfo[] ? ((PdfInfo[]) item)[0] : (PdfInfo) item;
	}

	protected void waitUntilDownloaded(CustomPDFViewerActivity activity, int position, String file) {
		// The item's flag and the server's count must both hold, and the count must be exactly
		// one.
		waitUntil(() -> item(activity, position).isDownloaded() && server.downloadCount(file) == 1);
	}

	protected static void disconnect() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
