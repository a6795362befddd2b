package com.rennenor.smartglass.util;

import com.rennenor.smartglass.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;

/**
 * Calls to the magazine server at Constants.SERVER_URL. Replies are plain text: the products list
 * as JSON or one of the server's error words.
 */
public class PdfServerRequest {

	public static String getProductsList(String regId, String guid) throws IOException {
		return request("/products?regId=" + encode(regId) + "&guid=" + encode(guid), null);
	}

	/**
	 * Returns the server's reply, "updated" on success, or "" when the server could not be
	 * reached.
	 */
	public static String registerUserDetails(String guid, String firstName, String lastName,
			String email) {
		try {
			return request("/register", "guid=" + encode(guid) + "&firstName=" + encode(firstName)
					+ "&lastName=" + encode(lastName) + "&email=" + encode(email));
		} catch (IOException e) {
			return "";
		}
	}

	/** Returns the user key of the account, or "invalid_login". */
	public static String login(String userName, String password) throws IOException {
		return request("/login", "user=" + encode(userName) + "&password=" + encode(password));
	}

	public static void updateDownloadCount(String pdfFileServerPath) throws IOException {
		request("/downloadCount", "pdf=" + encode(pdfFileServerPath));
	}

	/**
	 * Reads until the end of the stream, then closes input; the whole body is held in memory.
	 */
	public static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		int count;
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}
		input.close();
		return output.toByteArray();
	}

	/** GETs path, or POSTs form to it when form is not null. */
	private static String request(String path, String form) throws IOException {
		// SERVER_URL is read on every call, so a changed server takes effect on the next request.
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER_URL + path)
				.openConnection();
		try {
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream output = connection.getOutputStream();
				// The form goes out as UTF-8, the same encoding each value was escaped with.
				output.write(form.getBytes("UTF-8"));
				output.close();
			}
			int status = connection.getResponseCode();
			// Any status other than 200 throws, so callers see error pages as IOException and
			// never as reply text.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ClientProtocolException("Server replied " + status + " to " + path);
			}
			return new String(read(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Escapes for form and query use, e.g. "a b&c" becomes "a+b%26c". A null value throws.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
