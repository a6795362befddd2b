/*
 * Robolectric tests of the magazine list screen. Each test starts the list activity against the
 * test data and checks one thing: how catalogue rows are laid out on phone and tablet screens,
 * which alert each server answer or a refused connection brings up, or whether the refresh button
 * reloads the list.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennenor.smartglass.R;
import com.rennenor.smartglass.constants.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.nio.file.Files;

public class CatalogueTest extends AppTest {

	@Test
	public void phoneListsOneMagazineARow() {
		CustomPDFViewerActivity activity = start();
		// Here the catalogue gives three rows. On the tablet it gives two rows, and the second
		// slot of the last row is hidden, so the test data holds three magazines.
		assertEquals(3, list(activity).getAdapter().getCount());
		View free = row(activity, 0);
		assertEquals("Spring Issue", text(free, R.id.title));
		assertEquals("2026-03-01", text(free, R.id.date));
		assertEquals("Free", text(free, R.id.freePaid));
		assertEquals("Download", text(free, R.id.view_display));
		View paid = row(activity, 1);
		assertEquals("\u00a3 2.99", text(paid, R.id.freePaid));
		assertEquals("Buy", text(paid, R.id.view_display));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletListsTwoMagazinesARow() {
		CustomPDFViewerActivity activity = start();
		// INVISIBLE, unlike GONE, keeps its space in the row. The odd magazine's row therefore
		// keeps the same two-slot layout.
		assertEquals(2, list(activity).getAdapter().getCount());
		View first = row(activity, 0);
		assertEquals("Spring Issue", text(first, R.id.title));
		assertEquals("Summer Issue", text(first, R.id.title1));
		assertEquals("Buy", text(first, R.id.view_display1));
		View last = row(activity, 1);
		assertEquals("Autumn Issue", text(last, R.id.title));
		assertEquals(View.INVISIBLE, last.findViewById(R.id.title1).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.view_display1).getVisibility());
	}

	@Test
	public void serverErrorWordsShowTheirDialogs() throws Exception {
		// A stored user key that was never issued should draw the invalid-key answer and its
		// alert.
		RuntimeEnvironment.getApplication().getSharedPreferences("OneComAppPrefs", 0).edit()
				.putString("guid", "unknown-key").commit();
		start();
		assertEquals("User token is invalid.\nPlease contact administrator.", alertMessage());

		// An empty catalogue file leaves nothing to list. The stored key is removed so that the
		// next start does not hit the invalid-key answer again.
		Files.write(data.resolve("catalogue.txt"), new byte[0]);
		RuntimeEnvironment.getApplication().getSharedPreferences("OneComAppPrefs", 0).edit()
				.remove("guid").commit();
		start();
		assertEquals("There are no released magazines to display.", alertMessage());
	}

	@Test
	public void refreshLoadsTheListAgain() throws Exception {
		CustomPDFViewerActivity activity = start();
		// The new magazine only appears after a reload.
		addMagazine("Winter Issue");
		activity.findViewById(R.id.refreshButton).performClick();
		// The reload finishes asynchronously, so the test waits for the fourth row instead of
		// checking at once.
		waitForRows(activity, 4);
		assertEquals("Winter Issue", text(row(activity, 3), R.id.title));
	}

	@Test
	public void refusedConnectionShowsConnectionError() throws Exception {
		// Binding port 0 takes a free port, and closing it at once leaves a port where connections
		// are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Constants.SERVER_URL = "http://localhost:" + closed.getLocalPort();
		CustomPDFViewerActivity activity = start();
		assertEquals(CustomPDFViewerActivity.CONNECTION_ERROR_MESSAGE, alertMessage());
		// Dismissing the connection alert must finish the activity.
		clickOk();
		assertTrue(activity.isFinishing());
	}
}
