/*
 * Tests of a magazine row's button and delete mode. Download shows a progress dialog, saves the
 * PDF and turns the button to View. A failed download shows an alert and adds nothing to the
 * server's counts. View hands the saved file to the viewer activity, which shows the file's name
 * or reports that it is not a PDF. Delete mode removes a saved file and then ends itself.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennenor.smartglass.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadViewDeleteTest extends AppTest {

	/**
	 * The text must match the app's alert exactly, spelling included.
	 */
	private static final String DOWNLOAD_ERROR = "Error occured while downloading magazine. Please try later.";

	@Test
	public void downloadSavesTheFileAndCountsIt() {
		CustomPDFViewerActivity activity = start();
		button(row(activity, 0), R.id.view_display).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitUntilDownloaded(activity, 0, "issue1.pdf");
		assertEquals("View", text(row(activity, 0), R.id.view_display));
		assertTrue(new File(item(activity, 0).getAbsolutePath()).isFile());
		// A fresh start still shows View, so the downloaded state outlasts the activity that did
		// the download.
		assertEquals("View", text(row(start(), 0), R.id.view_display));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletDownloadsIntoTheCacheWhenStorageIsNotMounted() {
		CustomPDFViewerActivity activity = start();
		button(row(activity, 0), R.id.view_display).performClick();
		waitUntilDownloaded(activity, 0, "issue1.pdf");
		// With storage not mounted, the tablet writes the PDF straight into the app's cache
		// folder.
		assertEquals(activity.getCacheDir(), new File(item(activity, 0).getAbsolutePath()).getParentFile());
		assertEquals("View", text(row(activity, 0), R.id.view_display));
	}

	@Test
	public void failedDownloadsSayWhyAndCountNothing() throws Exception {
		// Two failures are set up: the third magazine's PDF is removed from the data folder, and a
		// magazine whose name begins with ../ is added.
		Files.delete(data.resolve("issue3.pdf"));
		addMagazine("../Outside");
		CustomPDFViewerActivity activity = start();
		for (int position : new int[] { 2, 3 }) {
			button(row(activity, position), R.id.view_display).performClick();
			// The download runs in the background, so the test polls for the alert before reading
			// it.
			waitUntil(() -> alertShowing());
			assertEquals(DOWNLOAD_ERROR, alertMessage());
			clickOk();
			assertEquals("Download", text(row(activity, position), R.id.view_display));
		}
		// Neither failed download may be counted, for either PDF file involved.
		assertEquals(0, server.downloadCount("issue3.pdf") + server.downloadCount("issue1.pdf"));

		// Offline, the click is refused at once with its own alert, so no wait is needed.
		disconnect();
		button(row(activity, 0), R.id.view_display).performClick();
		assertEquals("No Data connection available.", alertMessage());
	}

	@Test
	public void viewOpensTheSavedFileInTheViewer() throws Exception {
		// Row 1 is the Summer Issue, so a file under this name in the cache folder makes that row
		// offer View.
		File saved = saveFile("Summer Issue2.pdf", "%PDF-1.4 sample");
		CustomPDFViewerActivity activity = start();
		button(row(activity, 1), R.id.view_display).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The viewer intent carries the file's absolute path as its data Uri.
		assertEquals(Uri.parse(saved.getAbsolutePath()), intent.getData());
		MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
		assertEquals("Summer Issue2.pdf", ((TextView) viewer.findViewById(R.id.pdfName)).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());

		// The same file is overwritten with bytes that are not a PDF, and the viewer is rebuilt to
		// check the error text shown in place of the name.
		Files.write(saved.toPath(), "not a pdf".getBytes(StandardCharsets.UTF_8));
		viewer = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
		assertEquals("Not a PDF file: Summer Issue2.pdf", ((TextView) viewer.findViewById(R.id.pdfName)).getText().toString());
	}

	@Test
	public void deleteRemovesTheFileAndEndsDeleteMode() throws Exception {
		File saved = saveFile("Spring Issue1.pdf", "%PDF-1.4 sample");
		CustomPDFViewerActivity activity = start();
		ToggleButton trash = (ToggleButton) activity.findViewById(R.id.imageButton2);
		// The trash toggle enters delete mode. Its icon switches, and only the row with a saved
		// file shows a delete button.
		trash.performClick();
		assertEquals(R.drawable.recycle_icon_enable, shadowOf(trash.getBackground()).getCreatedFromResId());
		View downloaded = row(activity, 0);
		assertEquals(View.VISIBLE, downloaded.findViewById(R.id.list_delete).getVisibility());
		assertEquals(View.GONE, row(activity, 2).findViewById(R.id.list_delete).getVisibility());

		downloaded.findViewById(R.id.list_delete).performClick();
		// Idling the main looper runs the work the delete click posted before the checks read the
		// result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(saved.exists());
		assertEquals("Download", text(row(activity, 0), R.id.view_display));
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.list_delete).getVisibility());
		// Deleting ends delete mode: the toggle is unchecked and back on its disabled icon.
		assertEquals(R.drawable.recycle_icon_disible, shadowOf(trash.getBackground()).getCreatedFromResId());
		assertFalse(trash.isChecked());
	}

	/** A magazine file saved by an earlier run, where the phone saves it with storage unmounted. */
	private File saveFile(String name, String content) throws Exception {
		// The application's cache folder is used so that the file exists before any activity
		// starts.
		File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
