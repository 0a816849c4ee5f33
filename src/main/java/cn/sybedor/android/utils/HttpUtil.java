/*
 * Sends one file to a URL as a single-part multipart/form-data POST over HttpURLConnection,
 * copying it in 8 KB pieces.
 */
package cn.sybedor.android.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class HttpUtil {

	/**
	 * Posts the file as a multipart/form-data field named fileKey. Throws when the request fails
	 * or the server does not answer 2xx.
	 */
	public static void upload(String url, String fileKey, File file) throws IOException {
		// A random UUID is used as the part boundary, so the file bytes are unlikely to contain
		// it.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			// This line is encoded as UTF-8 because writeBytes keeps only the low byte of each
			// char, which would garble non-ASCII names.
			out.write(("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
					+ file.getName() + "\"\r\n").getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The closing boundary carries the trailing "--" that ends the body.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();
			int code = conn.getResponseCode();
			// Integer division keeps the hundreds digit: 200 and 204 pass, while 304 or 500
			// throws.
			if (code / 100 != 2) {
				throw new IOException("Upload failed: HTTP " + code);
			}
		} finally {
			conn.disconnect();
		}
	}
}
