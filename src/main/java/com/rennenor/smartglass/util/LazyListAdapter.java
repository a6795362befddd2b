/*
 * Shows the magazine PDFs as list rows with a title, date, price, cover and one button that views,
 * downloads or buys each magazine. getView fills each reused row through a ViewHolder and picks
 * the cover from a base64 string, a placeholder or the lazy image loader. A Download click starts
 * DownloadFileFromURL, which streams the file into local storage behind a progress dialog, records
 * its path on the PdfInfo and, on success, starts UpdateDownloadCount and redraws the list. A Buy
 * click stores the item in a static field, and download() later fetches that item the same way.
 * The delete icon appears on downloaded rows only while readyToDelete is set.
 */
package com.rennenor.smartglass.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenor.smartglass.AppDelegate;
import com.rennenor.smartglass.R;
import com.rennenor.smartglass.activity.CustomPDFViewerActivity;
import com.rennenor.smartglass.activity.MuPDFActivity;
import com.rennenor.smartglass.billing.BillingHelper;
import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.model.PdfInfo;
import com.rennenor.smartglass.util.lazyloader.MyImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class LazyListAdapter extends ArrayAdapter<PdfInfo> {

	/**
	 * List-wide delete mode: while true, every downloaded row shows its delete icon, and a
	 * successful delete turns the mode off again.
	 */
	private boolean readyToDelete = false;
	private int layoutResourceId;
	private Context context;
	public MyImageLoader imageLoader;
	public static final int progress_bar_type = 0;
	private CustomPDFViewerActivity pdfViewerActivity;
	private String TAG = "LazyListAdapter";
	/**
	 * Static, so it is shared by every adapter instance; a Buy click writes it and download()
	 * reads it, so download() fetches whichever item was bought last.
	 */
	private static PdfInfo purchasePdfInfo;

	/**
	 * The context must be a CustomPDFViewerActivity, since it is cast here, and getView also uses
	 * it as an Activity to inflate rows.
	 */
	public LazyListAdapter(Context context, int layoutResourceId, ArrayList<PdfInfo> magazinesCache) {

		super(context, layoutResourceId, magazinesCache);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		imageLoader = new MyImageLoader(context);
		pdfViewerActivity = (CustomPDFViewerActivity) context;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final PdfInfo pdfInfo = getItem(position);
		ViewHolder holder;
		// A new row inflates its layout and looks up its views once, storing them in the tag; a
		// recycled row reuses them, so every field below must be reset for the new item.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.pdfTitle = (TextView) view.findViewById(R.id.title);
			holder.pdfDate = (TextView) view.findViewById(R.id.date);
			holder.image = (ImageView) view.findViewById(R.id.list_image);
			holder.deleteImg = (ImageView) view.findViewById(R.id.list_delete);
			holder.viewDownloadBtn = (Button) view.findViewById(R.id.view_display);
			holder.cost = (TextView) view.findViewById(R.id.freePaid);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		holder.pdfTitle.setText(pdfInfo.getName());
		holder.pdfDate.setText(pdfInfo.getModifiedDate());
		if (pdfInfo.isFree())
			holder.cost.setText("Free");
		else
			holder.cost.setText("\u00a3 " + pdfInfo.getPrice());

		Bitmap bitmap = holder.image.getDrawingCache();
		if (bitmap != null) {
			bitmap.recycle();
		}
		// Four cover cases: an empty string gets the no-image picture and a flag remembering it; a
		// non-empty string is base64-decoded into a bitmap; a null string with the flag set gets
		// the no-image picture; otherwise the loader picture shows until the image loader fetches
		// the cover.
		if (pdfInfo.getImageString() != null && pdfInfo.getImageString().equals("")) {
			holder.image.setImageResource(R.drawable.no_image);
			pdfInfo.setNoImage(true);
		} else if (pdfInfo.getImageString() != null && !pdfInfo.getImageString().equals("")) {
			byte[] decodedString = Base64.decode(pdfInfo.getImageString(), Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			holder.image.setImageBitmap(decodedByte);
		} else if (pdfInfo.isNoImage())
			holder.image.setImageResource(R.drawable.no_image);
		else {
			holder.image.setImageResource(R.drawable.loader);
			// The cover has not been fetched yet; with no network the loader image stays.
			if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context))
				imageLoader.getImage(holder.image, getItem(position));

		}

		// A reused row's button may have been disabled for a Buy without billing support.
		holder.viewDownloadBtn.setEnabled(true);
		// A downloaded item shows View and may show the delete icon; any other item gets Download
		// or Buy from setBtnDetails.
		if (pdfInfo.isDownloaded()) {
			holder.viewDownloadBtn.setText("View");
			holder.viewDownloadBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The local file path becomes the intent data, and the stored orientation is
					// passed as the isLandscape extra.
					Uri uri = Uri.parse(pdfInfo.getAbsolutePath());
					Intent intent = new Intent(context, MuPDFActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.putExtra("isLandscape", pdfInfo.getIsLandscape());
					context.startActivity(intent);
				}
			});
			if (isReadyToDelete()) {

				holder.deleteImg.setVisibility(View.VISIBLE);
				holder.deleteImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String path = pdfInfo.getAbsolutePath();
						File f = new File(path);
						Log.d("File path to save ::: ", path + " ::::: File exists ::: " + f.exists());
						// The row changes only when the file exists and is really deleted; it then
						// goes back to Download or Buy, delete mode ends for the whole list, and
						// the activity is told to update its delete button.
						if (f.exists()) {
							if (f.delete()) {
								setBtnDetails(holder, pdfInfo);
								pdfInfo.setIsDownloaded(false);
								setReadyToDelete(false);
								notifyDataSetChanged();
								pdfViewerActivity.changeDeleteButtonBackGround();
							}

						}
					}
				});

			} else {
				holder.deleteImg.setVisibility(View.GONE);
			}
		} else {
			setBtnDetails(holder, pdfInfo);
		}
		return view;

	}

	/**
	 * arg[0] must be the PdfInfo to fetch. Any failure sets fileNotFound, which decides what
	 * onPostExecute shows and whether the partly written file is deleted.
	 */
	public class DownloadFileFromURL extends AsyncTask<Object, String, String> {

		private static final String TAG = "LazyListAdapter.DownloadFileFromURL";
		ProgressDialog pDialog;
		boolean fileNotFound = false;
		PdfInfo pdfInfo;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			// A null format hides the numeric counter, so the dialog shows only the percentage.
			pDialog.setProgressNumberFormat(null);
			pDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(Object... arg) {
			int count;
			File pdfFile = null;
			File dir = null;
			InputStream input = null;
			OutputStream output = null;

			try {
				pdfInfo = (PdfInfo) arg[0];

				String pdfServerPath = pdfInfo.getPdfFileServerPath();
				URL url = new URL(pdfServerPath);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// Files go to the fixed PDF folder when external storage is mounted, otherwise to
				// the app cache directory.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					dir = new File(Constants.PDF_LOCAL_PATH);
				else
					dir = context.getCacheDir();

				if (!dir.exists())
					dir.mkdirs();

				Log.d(TAG, dir.getAbsolutePath() + " :::: " + dir.getCanonicalPath() + " :::"
						+ " Dir exists ::: " + dir.exists());

				// The name joins the item name and product id, so name Spring with id 12 gives
				// Spring12.pdf; a name that resolves outside dir, such as one holding ../, is
				// refused before any bytes are written.
				pdfFile = new File(dir, pdfInfo.getName() + pdfInfo.getProductId() + ".pdf");
				if (!isInsideDir(dir, pdfFile))
					throw new IOException("Invalid file name: " + pdfFile.getPath());

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(), 8192);

				Log.d(TAG, "Server Path ::: " + pdfServerPath);
				Log.d(TAG, "Local Path ::: " + pdfFile.getPath());

				// Output stream to write file
				output = new FileOutputStream(pdfFile);

				byte data[] = new byte[1024];

				long total = 0;

				// Progress is the share of bytes read so far, so 512000 bytes of 1024000 gives 50.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					// A server may send no length (-1); the bar then stays at 0.
					if (lenghtOfFile > 0)
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				// These run only after the whole copy succeeded; any exception jumps past them, so
				// the item stays marked as not downloaded.
				pdfInfo.setAbsolutePath(pdfFile.getAbsolutePath());
				pdfInfo.setIsDownloaded();

			} catch (FileNotFoundException e) {
				fileNotFound = true;
				Log.e("Error: ", e.getMessage(), e);
			} catch (Exception e) {
				fileNotFound = true;
				Log.e("Error: ", e.getMessage(), e);
			} finally {
				// The streams are closed on every path, and a failed download's part file is
				// removed, so that it is not taken for the magazine.
				try {
					if (output != null) {
						output.close();
						if (fileNotFound)
							pdfFile.delete();
					}
					if (input != null)
						input.close();
				} catch (IOException e) {
				}
			}

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {

			// On failure an alert is shown and the list is left as it was; on success the row is
			// redrawn and turns into View. The progress dialog is dismissed in both cases.
			if (fileNotFound) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Error occured while downloading magazine. Please try later.")
						.setTitle("File Not Found")
						.setCancelable(false)
						.setPositiveButton("ok",

								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, final int id) {

									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// The server download count is bumped only when the download succeeded.
				new UpdateDownloadCount().execute(pdfInfo.getPdfFileServerPath());
				notifyDataSetChanged();
			}

			// dismiss the dialog after the file was downloaded
			pDialog.dismiss();

		}

	}

	/**
	 * Update the Download Count in Server
	 * 
	 */
	public class UpdateDownloadCount extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... url) {
			try {
				PdfServerRequest.updateDownloadCount(url[0]);
			} catch (Exception e) {
			}
			return null;
		}

	};

	public static class ViewHolder {
		public ImageView image;
		public TextView pdfTitle;
		public TextView pdfDate;
		public Button viewDownloadBtn;
		public ImageView deleteImg;
		public TextView cost;
	}

	private AlertDialog displayNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("No Data connection available.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Resets a row for an item that is not downloaded: it hides the delete icon, then sets up
	 * Download for free items or Buy for paid ones.
	 */
	private void setBtnDetails(final ViewHolder holder, final PdfInfo pdfInfo) {
		holder.deleteImg.setVisibility(View.GONE);
		if (pdfInfo.isFree()) {
			holder.viewDownloadBtn.setText("Download");
			holder.viewDownloadBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Network is checked at click time, so a row drawn while offline can still
					// start a download later.
					if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context))
						new DownloadFileFromURL().execute(pdfInfo, holder.viewDownloadBtn);
					else
						displayNoConnectionDialog().show();
				}
			});
		} else {
			holder.viewDownloadBtn.setText("Buy");
			// Without billing support the Buy button is disabled, and getView enables it again
			// when the row is reused.
			if (BillingHelper.isBillingSupported())
				holder.viewDownloadBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						purchasePdfInfo = pdfInfo;
						BillingHelper.requestPurchase(context, pdfInfo.getIdentifier());
					}
				});
			else {
				Log.i(TAG, "Can't purchase on this device");
				holder.viewDownloadBtn.setEnabled(false);
			}

		}
	}

	/**
	 * Downloads the item last stored by a Buy click.
	 */
	public void download() {
		new DownloadFileFromURL().execute(purchasePdfInfo, null);
	}

	/**
	 * A trailing separator is added before the prefix test, so with dir /data/pdfs the file
	 * /data/pdfsX/a.pdf fails the test, while /data/pdfs/a.pdf passes.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public boolean isReadyToDelete() {
		return readyToDelete;
	}

	public void setReadyToDelete(boolean readyToDelete) {
		this.readyToDelete = readyToDelete;
	}

	/**
	 * Replaces the adapter's whole content with the given list, in the same order.
	 */
	public void refresh(ArrayList<PdfInfo> magazineCache) {
		clear();
		for (PdfInfo pdfInfo : magazineCache) {
			add(pdfInfo);
		}

	}

}
