/*
 * Tests of cover images and of the saved catalogue. Covers load into list rows and are kept on
 * their items, and a late cover never replaces an image that a row has since been given. The saved
 * list is read back on phone and tablet when the server is unreachable or the device is offline.
 * Stopping the activity cancels the timer that saves the list. Reflection reaches the private save
 * folder and the private timer.
 */
package com.rennenor.smartglass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.rennenor.smartglass.R;
import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.model.PdfInfo;
import com.rennenor.smartglass.util.OnecomsOfflineDataManager;
import com.rennenor.smartglass.util.lazyloader.MyImageLoader;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class CoverAndOfflineTest extends AppTest {

	@Test
	public void coversAreShownAndKeptInTheirItems() {
		CustomPDFViewerActivity activity = start();
		ImageView cover = (ImageView) row(activity, 0).findViewById(R.id.list_image);
		// The third magazine's cover does not load. Its row should end on no_image with an empty
		// image string, while the first row gets a decoded bitmap.
		ImageView missing = (ImageView) row(activity, 2).findViewById(R.id.list_image);
		// The list's own rows fetch the same covers, so the wait is for these two views.
		waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
				&& shadowOf(missing.getDrawable()).getCreatedFromResId() == R.drawable.no_image);
		Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		assertEquals(60, bitmap.getWidth());
		// The loaded cover is also kept on the item as a string. saveCatalogue waits for these
		// strings before it saves.
		assertTrue(item(activity, 0).getImageString().length() > 0);
		assertEquals("", item(activity, 2).getImageString());
	}

	@Test
	public void aRowBoundToAnotherItemKeepsItsImage() {
		CustomPDFViewerActivity activity = start();
		PdfInfo pdfInfo = new PdfInfo();
		pdfInfo.setImageServerPath(Constants.SERVER_URL + "/covers/issue1.png");
		ImageView image = new ImageView(activity);
		image.setImageResource(R.drawable.loader);
		new MyImageLoader(activity).getImage(image, pdfInfo);
		// The row is switched to no_image after the load was requested, as when a row is rebound
		// to another item. Once the cover arrives and its string is set, the view must still show
		// no_image.
		image.setImageResource(R.drawable.no_image);
		waitUntil(() -> pdfInfo.getImageString() != null);
		assertEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phoneShowsTheSavedCatalogueOnConnectionErrorAndOffline() throws Exception {
		// Saves the list with the second item's cover marked as unfetched. Pointing SERVER_URL at
		// a missing path then makes the first start fall back to the saved list.
		saveCatalogue(1);
		String serverUrl = Constants.SERVER_URL;
		Constants.SERVER_URL = serverUrl + "/missing";
		assertEquals("Summer Issue", item(start(), 1).getName());
		// Offline, the list must come from the saved file, and that file must not be left open.
		// The fetched cover shows as a bitmap, while the unfetched one stays on the loader image.
		disconnect();
		CustomPDFViewerActivity offline = start();
		assertEquals(3, list(offline).getAdapter().getCount());
		assertFalse(heldOpen("magazinesForPhone.ser"));
		assertTrue(((ImageView) row(offline, 0).findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.loader, shadowOf(((ImageView) row(offline, 1).findViewById(R.id.list_image))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsTheSavedCatalogueOffline() throws Exception {
		saveCatalogue(0);
		disconnect();
		CustomPDFViewerActivity offline = start();
		assertEquals(2, list(offline).getAdapter().getCount());
		assertFalse(heldOpen("magazinesForTab.ser"));
		// On the tablet each adapter item is an array of two magazines, so index 1 of the first
		// item is the second magazine.
		assertEquals("Summer Issue", ((PdfInfo[]) list(offline).getAdapter().getItem(0))[1].getName());
		assertEquals(R.drawable.loader, shadowOf(((ImageView) row(offline, 0).findViewById(R.id.list_image))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstRunWithNoNetworkShowsAnEmptyList() throws Exception {
		// FILE_PATH is private, so it is read by reflection. Deleting every saved file leaves no
		// catalogue to fall back on.
		Field filePath = OnecomsOfflineDataManager.class.getDeclaredField("FILE_PATH");
		filePath.setAccessible(true);
		for (File saved : new File((String) filePath.get(null)).listFiles()) {
			saved.delete();
		}
		disconnect();
		assertEquals(0, list(start()).getAdapter().getCount());
	}

	@Test
	public void aClosedListNoLongerSavesIt() throws Exception {
		CustomPDFViewerActivity activity = start();
		// The activity is taken off the started list and run through pause, stop and destroy.
		// Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail means
		// the saves are still scheduled.
		started.remove(0).pause().stop().destroy();
		Field timer = CustomPDFViewerActivity.class.getDeclaredField("saveDataOffline");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(activity)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the offline saves go on");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** Whether a descriptor of this process is still open on the named file (Linux). */
	private static boolean heldOpen(String name) throws Exception {
		// Each entry in /proc/self/fd is a link to an open file, and its canonical path resolves
		// the link to that file's path.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			if (descriptor.getCanonicalPath().endsWith(name)) {
				return true;
			}
		}
		return false;
	}

	/** Saves the list once every cover is in, the one at unfetched as if it had not come yet. */
	private void saveCatalogue(int unfetched) {
		CustomPDFViewerActivity activity = start();
		int rows = list(activity).getAdapter().getCount();
		for (int i = 0; i < rows; i++) {
			// Getting each row's view starts that row's cover load. The wait below then polls
			// until every item has an image string.
			row(activity, i);
		}
		waitUntil(() -> {
			for (int i = 0; i < rows; i++) {
				if (item(activity, i).getImageString() == null) {
					return false;
				}
			}
			return true;
		});
		// Clearing one image string makes that cover look unfetched. Calling run on the save task
		// writes the list now rather than on the timer.
		item(activity, unfetched).setImageString(null);
		activity.SaveOfflineData.run();
	}
}
