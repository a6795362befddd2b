package com.rennenor.smartglass.util;

import android.content.Context;
import android.util.Log;

import com.rennenor.smartglass.constants.Constants;
import com.rennenor.smartglass.model.PdfInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the server's products list: {"guid": user key, "magazines": [{"id", "identifier", "name",
 * "date", "price", "pdf", "cover", "landscape"}]}, where pdf and cover are paths on the server.
 */
public class ResponseParser {

	private static final String TAG = "ResponseParser";

	/**
	 * Returns an empty list, never null, when the reply is not the expected JSON. Magazines read
	 * before an error are kept.
	 */
	public static ArrayList<PdfInfo> parseProductsListResponse(String response, Context context) {
		ArrayList<PdfInfo> magazines = new ArrayList<PdfInfo>();
		try {
			JSONObject reply = new JSONObject(response);
			// The server's key for this user; later requests and the register popup send it.
			OneComAppPrefs.getSingleInstance().getAppPrefs().edit()
					.putString("guid", reply.getString("guid")).commit();
			// The guid is already stored at this point, so a reply with an unreadable magazines
			// array still updates it.
			JSONArray items = reply.getJSONArray("magazines");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				PdfInfo pdfInfo = new PdfInfo();
				pdfInfo.setProductId(item.getString("id"));
				pdfInfo.setIdentifier(item.getString("identifier"));
				pdfInfo.setName(item.getString("name"));
				pdfInfo.setModifiedDate(item.getString("date"));
				pdfInfo.setPrice(item.getString("price"));
				// Server paths are joined to SERVER_URL as they are, so they need a leading "/".
				pdfInfo.setPdfFileServerPath(Constants.SERVER_URL + item.getString("pdf"));
				pdfInfo.setImageServerPath(Constants.SERVER_URL + item.getString("cover"));
				pdfInfo.setIsLandscape(item.getBoolean("landscape"));
				// A magazine downloaded earlier lies in one of the two folders that the adapters
				// save to.
				for (File dir : new File[] { new File(Constants.PDF_LOCAL_PATH), context.getCacheDir() }) {
					// The file name is the name followed by the product id, e.g. "Spring" and "2"
					// give "Spring2.pdf". When both folders hold the file, the cache folder wins.
					File pdfFile = new File(dir, pdfInfo.getName() + pdfInfo.getProductId() + ".pdf");
					if (pdfFile.exists()) {
						pdfInfo.setAbsolutePath(pdfFile.getAbsolutePath());
						pdfInfo.setIsDownloaded();
					}
				}
				magazines.add(pdfInfo);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable products list: " + response, e);
		}
		return magazines;
	}

	/** Pairs the magazines into rows of two; an odd last row has null in its second column. */
	public static ArrayList<PdfInfo[]> parseProductsListResponseForTab(String response, Context context) {
		ArrayList<PdfInfo> magazines = parseProductsListResponse(response, context);
		ArrayList<PdfInfo[]> rows = new ArrayList<PdfInfo[]>();
		for (int i = 0; i < magazines.size(); i += 2) {
			rows.add(new PdfInfo[] { magazines.get(i),
					i + 1 < magazines.size() ? magazines.get(i + 1) : null });
		}
		return rows;
	}
}
