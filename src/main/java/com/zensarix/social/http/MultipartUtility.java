/*
 * Builds a multipart/form-data POST body in memory and sends it over an HttpURLConnection opened
 * in the constructor. addFormField and addFilePart append parts to one byte buffer: text goes
 * through a writer, file contents go straight into the buffer. finish adds the closing boundary,
 * writes the whole buffer to the connection and reads back the reply. Header fields are set on the
 * connection, so they have to be added before finish.
 */
package com.zensarix.social.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST request over HttpURLConnection (http or https): header
 * fields, form fields and file parts; finish() sends the body and returns the reply's lines.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String mBoundary;
	private final String mCharset;
	private final HttpURLConnection mConnection;
	private final ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
	private final PrintWriter mWriter;

	public MultipartUtility(String zRequestURL, String zCharset) throws IOException {
		mCharset = zCharset;
		// The boundary is built from the current time in milliseconds; every part and the closing
		// line in finish reuse this same string.
		mBoundary = "===" + System.currentTimeMillis() + "===";

		mConnection = (HttpURLConnection) new URL(zRequestURL).openConnection();
		mConnection.setConnectTimeout(5000);
		mConnection.setUseCaches(false);
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
		mConnection.setRequestMethod("POST");
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		// Autoflush here acts only on println and format, not on append, so each method flushes
		// the writer itself.
		mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, zCharset), true);
	}

	public void addHeaderField(String zName, String zValue) {
		mConnection.setRequestProperty(zName, zValue);
	}

	public void addFormField(String zName, String zValue) {
		mWriter.append("--" + mBoundary).append(LINE_FEED);
		mWriter.append("Content-Disposition: form-data; name=\"" + zName + "\"").append(LINE_FEED);
		mWriter.append("Content-Type: text/plain; charset=" + mCharset).append(LINE_FEED);
		mWriter.append(LINE_FEED);
		mWriter.append(zValue).append(LINE_FEED);
		mWriter.flush();
	}

	public void addFilePart(String zFieldName, File zUploadFile) throws IOException {
		String fileName = zUploadFile.getName();
		mWriter.append("--" + mBoundary).append(LINE_FEED);
		mWriter.append("Content-Disposition: form-data; name=\"" + zFieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		mWriter.append("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)).append(LINE_FEED);
		mWriter.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		mWriter.append(LINE_FEED);
		// This flush is needed before the raw file bytes enter the same buffer; otherwise the
		// writer's buffered part headers would land after the file contents.
		mWriter.flush();

		try (InputStream inputStream = new FileInputStream(zUploadFile)) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// File bytes bypass the writer, so no charset encoding touches them.
				mOutputStream.write(buffer, 0, bytesRead);
			}
		}
		mOutputStream.flush();
		mWriter.append(LINE_FEED);
		mWriter.flush();
	}

	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();

		mWriter.append("--" + mBoundary + "--").append(LINE_FEED);
		// Closing the writer flushes the closing boundary into the buffer; a ByteArrayOutputStream
		// stays readable by writeTo after close.
		mWriter.close();
		try (OutputStream out = mConnection.getOutputStream()) {
			mOutputStream.writeTo(out);
		}

		int status = mConnection.getResponseCode();
		// Only 200 counts as success; any other status, 201 included, disconnects and throws.
		if (status != HttpURLConnection.HTTP_OK) {
			mConnection.disconnect();
			throw new IOException("Server returned non-OK status: " + status);
		}
		// Reply lines are decoded with the same charset as the request and come back without their
		// line endings.
		BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset));
		String line;
		while ((line = reader.readLine()) != null) {
			response.add(line);
		}
		reader.close();
		mConnection.disconnect();
		return response;
	}
}
