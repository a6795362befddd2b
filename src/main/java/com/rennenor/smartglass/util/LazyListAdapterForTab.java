/*
 * Shows a list of magazines two per row: each adapter item is a PdfInfo array whose slot 0 is
 * always read and whose slot 1 may be null, which hides the second column. For each column a cover
 * comes from a base64 string, a placeholder or the async image loader, and one button is set to
 * View (opens MuPDFActivity), Download (starts DownloadFileFromURL) or Buy (hands off to
 * BillingHelper). The Buy handler keeps the item in the static purchasePdfInfo so that a later
 * call to download() fetches it. A delete mode shared by all rows, toggled through
 * setReadyToDelete, shows delete icons on downloaded items and ends after one successful delete.
 */
package com.rennenor.smartglass.util;

import android.annotation.SuppressLint;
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

public class LazyListAdapterForTab extends ArrayAdapter<PdfInfo[]> {

	/**
	 * Used as an Activity for inflating rows, building dialogs and starting the viewer, so it must
	 * be an Activity.
	 */
	private Context context;
	private int layoutResourceId;
	public MyImageLoader imageLoader;

	public static final int progress_bar_type = 0;

	/**
	 * One flag for the whole list, not per item; getView reads it on every bind, so changing it
	 * only shows after the list redraws.
	 */
	private boolean readyToDelete = false;

	private String TAG = "LazyListAdapterForTab";

	/**
	 * The same object as context; the constructor cast throws ClassCastException if the adapter is
	 * built from any other context.
	 */
	private CustomPDFViewerActivity pdfViewerActivity;

	/**
	 * Caches both columns' views so a recycled row does not repeat the findViewById lookups; it
	 * rides on the row view as its tag.
	 */
	public static class ViewHolder {

		// for first column
		public TextView colOnePdfTitle;
		public TextView colOnePdfDate;
		public TextView colOneCost;
		public ImageView colOneImage;
		public ImageView colOneDeleteImg;
		public Button colOneViewDownloadBtn;

		// for second column
		public TextView colTwoPdfTitle;
		public TextView colTwoPdfDate;
		public TextView colTwoCost;
		public ImageView colTwoImage;
		public ImageView colTwoDeleteImg;
		public Button colTwoViewDownloadBtn;

	}

	public LazyListAdapterForTab(Context context, int layoutResourceId,
			ArrayList<PdfInfo[]> magazinesCache) {
		super(context, layoutResourceId, magazinesCache);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		imageLoader = new MyImageLoader(context);
		pdfViewerActivity = (CustomPDFViewerActivity) context;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final PdfInfo[] pdfInfo = getItem(position);
		ViewHolder viewHolder;

		// Rows are inflated only when the list has no recycled view to hand over; otherwise the
		// holder stored by setTag below is reused.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			vi = inflater.inflate(layoutResourceId, parent, false);

			viewHolder = new ViewHolder();

			// first column
			viewHolder.colOnePdfTitle = (TextView) vi.findViewById(R.id.title);
			viewHolder.colOnePdfDate = (TextView) vi.findViewById(R.id.date);
			viewHolder.colOneImage = (ImageView) vi
					.findViewById(R.id.list_image);
			viewHolder.colOneDeleteImg = (ImageView) vi
					.findViewById(R.id.list_delete);
			viewHolder.colOneViewDownloadBtn = (Button) vi
					.findViewById(R.id.view_display);
			viewHolder.colOneCost = (TextView) vi.findViewById(R.id.freePaid);

			// second column
			viewHolder.colTwoPdfTitle = (TextView) vi
					.findViewById(R.id.title1);
			viewHolder.colTwoPdfDate = (TextView) vi.findViewById(R.id.date1);
			viewHolder.colTwoImage = (ImageView) vi
					.findViewById(R.id.list_image1);
			viewHolder.colTwoDeleteImg = (ImageView) vi
					.findViewById(R.id.list_delete1);
			viewHolder.colTwoViewDownloadBtn = (Button) vi
					.findViewById(R.id.view_display1);
			viewHolder.colTwoCost = (TextView) vi.findViewById(R.id.freePaid1);

			vi.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) vi.getTag();

		// first column
		viewHolder.colOnePdfTitle.setText(pdfInfo[0].getName());
		viewHolder.colOnePdfDate.setText(pdfInfo[0].getModifiedDate());

		// Free items show a label, others the price with a currency prefix.
		if (pdfInfo[0].isFree())
			viewHolder.colOneCost.setText("Free");
		else
			viewHolder.colOneCost.setText("\u00a3 " + pdfInfo[0].getPrice());

		// Clear the cache
		Bitmap imageCache = viewHolder.colOneImage.getDrawingCache();
		if (imageCache != null) {
			imageCache.recycle();
		}

		// Four cases decide the cover: an empty string means the item has no cover and is flagged
		// as such; a non-empty string is decoded as base64; a null string with the flag set shows
		// the no-image drawable; a null string without it shows the loader and asks the image
		// loader to fetch the cover.
		if (pdfInfo[0].getImageString() != null
				&& pdfInfo[0].getImageString().equals("")) {
			viewHolder.colOneImage.setImageResource(R.drawable.no_image);
			pdfInfo[0].setNoImage(true);
		} else if (pdfInfo[0].getImageString() != null
				&& !pdfInfo[0].getImageString().equals("")) {
			byte[] decodedString = Base64.decode(
					pdfInfo[0].getImageString(), Base64.DEFAULT);
			// decodeByteArray returns null when the bytes are not an image, which leaves the view
			// blank.
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);
			viewHolder.colOneImage.setImageBitmap(decodedByte);
		} else if (pdfInfo[0].isNoImage()) {
			viewHolder.colOneImage.setImageResource(R.drawable.no_image);
		} else {
			viewHolder.colOneImage.setImageResource(R.drawable.loader);
			// The cover has not been fetched yet; with no network the loader image stays.
			if(((AppDelegate)context.getApplicationContext()).isNetworkAvailable(context))
				imageLoader.getImage(viewHolder.colOneImage, getItem(position)[0]);
		}

		// A reused row's buttons may have been disabled for a Buy without billing support.
		viewHolder.colOneViewDownloadBtn.setEnabled(true);
		// Downloaded items open locally; any other item gets a Download or Buy button from
		// setBtnDetails.
		if (pdfInfo[0].isDownloaded()) {
			viewHolder.colOneViewDownloadBtn.setText("View");
			viewHolder.colOneViewDownloadBtn
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse(pdfInfo[0].getAbsolutePath());
							Intent intent = new Intent(context,
									MuPDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(uri);
							// Tells the viewer which orientation the magazine uses.
							intent.putExtra("isLandscape",pdfInfo[0].getIsLandscape());
							context.startActivity(intent);
						}
					});
			// Delete icons appear only on downloaded items and only while delete mode is on;
			// otherwise a reused row's icon is hidden.
			if (isReadyToDelete()) {
				viewHolder.colOneDeleteImg.setVisibility(View.VISIBLE);
				viewHolder.colOneDeleteImg
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String filePath = pdfInfo[0].getAbsolutePath();
								File fileToDelete = new File(filePath);
								Log.e("File path to save ::: ", filePath
										+ " ::::: File exists ::: "
										+ fileToDelete.exists());
								// Only a real deletion changes state: the button is reset to
								// Download or Buy, the item is unmarked, delete mode ends, every
								// row is redrawn so the other delete icons disappear, and the
								// activity updates its delete control.
								if (fileToDelete.exists() && fileToDelete.delete()) {
									setBtnDetails(
											viewHolder.colOneDeleteImg,
											viewHolder.colOneViewDownloadBtn,
											pdfInfo[0]);
									pdfInfo[0].setIsDownloaded(false);
									setReadyToDelete(false);
									notifyDataSetChanged();
									pdfViewerActivity
											.changeDeleteButtonBackGround();
								}
							}
						});
			} else
				viewHolder.colOneDeleteImg.setVisibility(View.GONE);
		} else {
			setBtnDetails(viewHolder.colOneDeleteImg,
					viewHolder.colOneViewDownloadBtn, pdfInfo[0]);
		}

		// A null second slot happens when the list has an odd number of magazines and this is the
		// last row.
		if (pdfInfo[1] != null) {

			// Shown again because a recycled row may have hidden its second column last time.
			setVisiblity(viewHolder, View.VISIBLE);
			// second column
			viewHolder.colTwoPdfTitle.setText(pdfInfo[1].getName());
			viewHolder.colTwoPdfDate.setText(pdfInfo[1].getModifiedDate());

			if (pdfInfo[1].isFree())
				viewHolder.colTwoCost.setText("Free");
			else
				viewHolder.colTwoCost.setText("\u00a3 " + pdfInfo[1].getPrice());

			// Clear the cache
			Bitmap imageCache2 = viewHolder.colTwoImage.getDrawingCache();
			if (imageCache2 != null) {
				imageCache2.recycle();
			}


			if (pdfInfo[1].getImageString() != null
					&& pdfInfo[1].getImageString().equals("")) {
				viewHolder.colTwoImage.setImageResource(R.drawable.no_image);
				pdfInfo[1].setNoImage(true);
			} else if (pdfInfo[1].getImageString() != null
					&& !pdfInfo[1].getImageString().equals("")) {
				byte[] decodedString = Base64.decode(
						pdfInfo[1].getImageString(), Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
						decodedString.length);
				viewHolder.colTwoImage.setImageBitmap(decodedByte);
			} else if (pdfInfo[1].isNoImage()) {
				viewHolder.colTwoImage.setImageResource(R.drawable.no_image);
			} else {
				viewHolder.colTwoImage.setImageResource(R.drawable.loader);
				imageLoader.getImage(viewHolder.colTwoImage, getItem(position)[1]);
			}

			// Same rules as the first column, applied to slot 1.
			viewHolder.colTwoViewDownloadBtn.setEnabled(true);
			if (pdfInfo[1].isDownloaded()) {
				viewHolder.colTwoViewDownloadBtn.setText("View");
				viewHolder.colTwoViewDownloadBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse(pdfInfo[1].getAbsolutePath());
								Intent intent = new Intent(context,
										MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(uri);
								intent.putExtra("isLandscape",pdfInfo[1].getIsLandscape());
								context.startActivity(intent);
							}
						});
				if (isReadyToDelete()) {
					viewHolder.colTwoDeleteImg.setVisibility(View.VISIBLE);
					viewHolder.colTwoDeleteImg
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String filePath = pdfInfo[1].getAbsolutePath();
									File fileToDelete = new File(filePath);
									Log.e("File path to save ::: ", filePath
											+ " ::::: File exists ::: "
											+ fileToDelete.exists());
									if (fileToDelete.exists()
											&& fileToDelete.delete()) {
										setBtnDetails(
												viewHolder.colTwoDeleteImg,
												viewHolder.colTwoViewDownloadBtn,
												pdfInfo[1]);
										pdfInfo[1].setIsDownloaded(false);
										setReadyToDelete(false);
										notifyDataSetChanged();
										pdfViewerActivity
												.changeDeleteButtonBackGround();
									}
								}
							});
				} else
					viewHolder.colTwoDeleteImg.setVisibility(View.GONE);
			} else {
				setBtnDetails(viewHolder.colTwoDeleteImg,
						viewHolder.colTwoViewDownloadBtn, pdfInfo[1]);
			}
		} else
			setVisiblity(viewHolder, View.INVISIBLE);

		return vi;
	}

	/**
	 * Applies one visibility to every view of the second column.
	 */
	private void setVisiblity(ViewHolder viewHolder, int visibility) {
		viewHolder.colTwoPdfTitle.setVisibility(visibility);
		viewHolder.colTwoPdfDate.setVisibility(visibility);
		viewHolder.colTwoImage.setVisibility(visibility);
		viewHolder.colTwoDeleteImg.setVisibility(visibility);
		viewHolder.colTwoViewDownloadBtn.setVisibility(visibility);
		viewHolder.colTwoCost.setVisibility(visibility);
	}
	

	/**
	 * A fresh dialog is built on each call; it only informs and is dismissed with its one button.
	 */
	private AlertDialog displayNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("No Data connection available.");
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Sets up a button for an item that is not on the device and always hides its delete icon.
	 * Free items download directly; paid items start a purchase when billing is supported, and
	 * otherwise the button stays disabled until the next bind re-enables it.
	 */
	private void setBtnDetails(ImageView deleteImg, Button viewDownloadBtn,
			PdfInfo pdfInfo) {
		deleteImg.setVisibility(View.GONE);

		if (pdfInfo.isFree()) {
			viewDownloadBtn.setText("Download");
			viewDownloadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Connectivity is checked at click time, not when the row is bound.
					if(((AppDelegate)context.getApplicationContext()).isNetworkAvailable(context))
						new DownloadFileFromURL().execute(pdfInfo, viewDownloadBtn);
					else
						displayNoConnectionDialog().show();
				}
			});
		} else {
			viewDownloadBtn.setText("Buy");
			if (BillingHelper.isBillingSupported()) {
				viewDownloadBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the most recent Buy click is remembered, and it is shared across
						// all adapter instances because the field is static.
						purchasePdfInfo = pdfInfo;
						BillingHelper.requestPurchase(context,
								pdfInfo.getIdentifier());
					}
				});
			} else {
				Log.i(TAG, "Can't purchase on this device");
				viewDownloadBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Set by a Buy click and read by download(); stays null until a Buy button has been clicked.
	 */
	private static PdfInfo purchasePdfInfo;

	/**
	 * Meant to run after a purchase completes; it passes no button, which the task never reads
	 * anyway.
	 */
	public void download() {
		new DownloadFileFromURL().execute(purchasePdfInfo, null);
	}

	/**
	 * Downloads one magazine: param[0] must be a PdfInfo and any further params are ignored.
	 * Progress goes to a modal dialog as whole-number percent strings, and the result value is
	 * unused.
	 */
	public class DownloadFileFromURL extends AsyncTask<Object, String, String> {

		private static final String TAG = "LazyListAdapterForTab.DownloadFileFromURL";
		PdfInfo pdfInfo;
		ProgressDialog pDialog;
		/**
		 * Set by any failure, not only a missing file; it decides both the cleanup of the part
		 * file and the error dialog.
		 */
		boolean fileNotFound = false;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable 0–100 bar blocks the screen until onPostExecute dismisses it.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			// Hides the count text so only the percentage shows.
			pDialog.setProgressNumberFormat(null);
			pDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(Object... param) {
			int count;
			File pdfLocalPath = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				pdfInfo = (PdfInfo) param[0];
				String url = pdfInfo.getPdfFileServerPath();
				URL urlObj = new URL(url);
				URLConnection conection = urlObj.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				File pdfDirectory = null;
				// Uses the shared PDF directory when external storage is mounted, otherwise the
				// app's own cache directory.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					pdfDirectory = new File(Constants.PDF_LOCAL_PATH);
				} else
					pdfDirectory = context.getCacheDir();
				if (!pdfDirectory.exists())
					pdfDirectory.mkdirs();
				Log.d(TAG, pdfDirectory.getAbsolutePath() + " :::: "
						+ pdfDirectory.getCanonicalPath() + " ::: Dir exists ::: "
						+ pdfDirectory.exists());
				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(urlObj.openStream(),
						8192);
				// The name plus product id makes the file name, so downloading the same item again
				// overwrites the earlier file.
				pdfLocalPath = new File(pdfDirectory,
						pdfInfo.getName() + pdfInfo.getProductId() + ".pdf");
				Log.d(TAG, "Server Path ::: " + url);
				Log.d(TAG, "Local Path ::: " + pdfLocalPath.getPath());
				// Output stream to write file
				output = new FileOutputStream(pdfLocalPath);
				byte data[] = new byte[1024];

				long total = 0;
				// Example: for a 2,000,000-byte file, after 500,000 bytes the progress is 500,000
				// × 100 / 2,000,000 = 25; total is a long, so the multiplication does not overflow
				// on large files.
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

				// Reached only after the whole stream is written; the row then shows View once
				// onPostExecute redraws the list.
				pdfInfo.setAbsolutePath(pdfLocalPath.getAbsolutePath());
				pdfInfo.setIsDownloaded();

			} catch (FileNotFoundException e){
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
							pdfLocalPath.delete();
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
		 * After completing background task Dismiss the progress dialog **
		 * 
		 * @param file_url
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Runs on the UI thread. On failure the user sees a dialog; on success the server's
			// download count is updated in the background and the list redraws to show View.
			if (fileNotFound) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(
						"Error occured while downloading magazine. Please try later.")
						.setTitle("File Not Found")
						.setCancelable(false)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else{
				new UpdateDownloadCount().execute(pdfInfo.getPdfFileServerPath());
				notifyDataSetChanged();
			}
			// The progress dialog is dismissed on both paths.
			pDialog.dismiss();
		}
	}

	/**
	 * Reports a completed download to the server without waiting and ignores any failure; param[0]
	 * is the file's server path.
	 */
	public class UpdateDownloadCount extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... param) {
			try {
				String serverPath = param[0];
				PdfServerRequest.updateDownloadCount(serverPath);
			} catch (Exception e) {
				// No task
			}
			return null;
		}
	}

	public boolean isReadyToDelete() {
		return readyToDelete;
	}

	public void setReadyToDelete(boolean readyToDelete) {
		this.readyToDelete = readyToDelete;
	}

	/**
	 * Replaces the adapter's contents with the given list, keeping its order.
	 */
	public void refresh(ArrayList<PdfInfo[]> magazineCache) {
		this.clear();
		for (PdfInfo[] pdfInfo : magazineCache) {
			add(pdfInfo);
		}
	}

}
