/*
 * Builds a multipart/form-data body by hand over HttpURLConnection. It writes one text part per
 * param, then one file part per map entry, all under the same field name, then the closing
 * boundary. It returns the response body decoded as UTF-8. Each file stream is read to its end and
 * closed here.
 */
package com.torvotro.medicineAssistant.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * multipart/form-data上传
 */
public class UploadFile {
	/**
	 * Each part starts with two dashes plus this value, and the body ends with the same line
	 * followed by two more dashes.
	 */
	private static final String BOUNDARY = "----MedicineAssistantBoundary";

	/**
	 * params作为文本字段，files每项作为fileField字段下的一个文件，文件名为key；返回响应内容
	 */
	public static String post(String url, List<NameValuePair> params, String fileField, Map<String, InputStream> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		for (NameValuePair param : params) {
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getName() + "\"\r\n\r\n" + param.getValue() + "\r\n");
		}
		// The same buffer is used again later to read the response.
		byte[] buffer = new byte[4096];
		for (Map.Entry<String, InputStream> file : files.entrySet()) {
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			InputStream in = file.getValue();
			for (int len; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
			in.close();
			write(out, "\r\n");
		}
		write(out, "--" + BOUNDARY + "--\r\n");
		out.close();
		// Reading the response is what completes the request; with HttpURLConnection an error
		// status makes getInputStream throw an IOException.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int len; (len = in.read(buffer)) != -1;) {
			body.write(buffer, 0, len);
		}
		in.close();
		conn.disconnect();
		return new String(body.toByteArray(), "UTF-8");
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
