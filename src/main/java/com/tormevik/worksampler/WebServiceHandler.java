/*
 * Posts to the server at a configured base address: a URL-encoded registration form, one file's
 * raw bytes, or each file of a directory in turn. Every request goes through post, which reads the
 * whole answer and turns any status other than 200 into an "Error:" text. Exceptions are logged
 * and returned as "Error: ... failed." texts, so callers get a string back and judge success by
 * finding "Success" in it.
 */
package com.tormevik.worksampler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP client of the WS server, whose base address is the ws_server_url resource. Each call
 * returns the server's answer text, or an error text that never contains "Success".
 */
public class WebServiceHandler {

	/**
	 * Request paths such as "/register" are appended to this as is.
	 */
	private final String serverUrl;
	private final FileLogger logger;

	/**
	 * @param verbose not used by the sampler's calls, which all pass false
	 */
	public WebServiceHandler(Context context, FileLogger logger, boolean verbose) {
		this.serverUrl = context.getString(R.string.ws_server_url);
		this.logger = logger;
	}

	public String registerUser(String firstName, String lastName, String userId, String password,
			String mobileNumber, String email, String location, String deviceId, String regDate,
			String appVersion) {
		// Parallel arrays: names[i] is the form key for values[i].
		String[] names = { "firstName", "lastName", "userId", "password", "mobileNumber", "email",
				"location", "deviceId", "regDate", "appVersion" };
		String[] values = { firstName, lastName, userId, password, mobileNumber, email, location,
				deviceId, regDate, appVersion };
		StringBuilder form = new StringBuilder();
		try {
			for (int i = 0; i < names.length; i++) {
				// Null values are left out of the form; each value is encoded as UTF-8 by
				// URLEncoder, so a space becomes "+" and "&" becomes "%26".
				if (values[i] != null)
					form.append(i == 0 ? "" : "&").append(names[i]).append('=')
							.append(URLEncoder.encode(values[i], "UTF-8"));
			}
			return post("/register", "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// Any exception, from encoding or from the network, ends as a logged error text
			// instead of propagating.
			return failure("registerUser", e);
		}
	}

	/**
	 * Sends the file's bytes under its name; with deleteOnSuccess the file is removed once the
	 * server answers "Success".
	 */
	public String upload(File file, boolean deleteOnSuccess) {
		try {
			// The whole file is read into memory before the request is made, so the body is
			// exactly the file's bytes.
			InputStream in = new FileInputStream(file);
			byte[] data = readAll(in);
			in.close();
			// The file name travels URL-encoded in the query string: "WS_a b.zip" is sent as
			// name=WS_a+b.zip.
			String answer = post("/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"),
					"application/octet-stream", data);
			// Only an answer containing "Success" removes the file; an error text or an exception
			// leaves it where it is.
			if (deleteOnSuccess && answer.contains("Success"))
				file.delete();
			return answer;
		} catch (Exception e) {
			return failure("upload", e);
		}
	}

	/**
	 * Uploads every file of the directory; true when all of them succeeded.
	 */
	public boolean uploadDirectory(File dir, boolean deleteOnSuccess) {
		// Starts true, so a directory with no files counts as success; a failed file sets it
		// false, but the loop still tries every remaining file.
		boolean result = true;
		for (File file : dir.listFiles()) {
			// Subdirectories are skipped, not descended into.
			if (file.isFile() && !upload(file, deleteOnSuccess).contains("Success"))
				result = false;
		}
		return result;
	}

	private String post(String path, String contentType, byte[] body) throws Exception {
		// A new connection per request, disconnected in the finally block on every path out.
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			// Statuses from 400 up carry their body on the error stream, which can be null; a null
			// stream gives an empty answer text.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : new String(readAll(in), "UTF-8");
			// Any status other than 200, including another 2xx such as 201, is reported as an
			// error: a 500 with body "busy" becomes "Error: the server answered 500 busy".
			if (code != HttpURLConnection.HTTP_OK)
				return "Error: the server answered " + code + " " + answer;
			return answer;
		} finally {
			connection.disconnect();
		}
	}

	private String failure(String call, Exception e) {
		// toString gives the exception's class and message, as in "Error: upload failed.
		// java.io.FileNotFoundException: ...".
		String message = "Error: " + call + " failed. " + e.toString();
		logger.logEntry("WebServiceHandler", message);
		return message;
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks; closing the stream is left to the caller.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1)
			out.write(buf, 0, len);
		return out.toByteArray();
	}
}
