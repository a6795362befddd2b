package com.rennenor.smartglass.util.lazyloader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.rennenor.smartglass.R;
import com.rennenor.smartglass.model.PdfInfo;
import com.rennenor.smartglass.util.PdfServerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Fetches covers in the background. Each cover is kept in its item as Base64, "" when the server
 * has none, so the adapters and the offline data show it without fetching it again.
 */
public class MyImageLoader {

	// The adapters hand in their activity; fetching a cover needs nothing from it.
	public MyImageLoader(Context context) {
	}

	public void getImage(final ImageView imageView, final PdfInfo pdfInfo) {
		// Rows are reused: the cover is shown only while the view still shows the image that it
		// had when this fetch began, which binding another item replaces.
		final Drawable waiting = imageView.getDrawable();
		new AsyncTask<Void, Void, byte[]>() {

			@Override
			protected byte[] doInBackground(Void... params) {
				try {
					return PdfServerRequest.read(new URL(pdfInfo.getImageServerPath()).openStream());
				} catch (FileNotFoundException e) {
					// A missing cover arrives as FileNotFoundException. The empty array records
					// "no cover", so the cover is not fetched again.
					return new byte[0];
				} catch (IOException e) {
					// Not reachable now; the next bind of the row tries again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(byte[] image) {
				if (image == null) {
					return;
				}
				// Stored before the reuse check, so the item keeps its cover even when its row now
				// shows another item.
				pdfInfo.setImageString(Base64.encodeToString(image, Base64.DEFAULT));
				if (imageView.getDrawable() != waiting) {
					return;
				}
				if (image.length == 0) {
					imageView.setImageResource(R.drawable.no_image);
				} else {
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
