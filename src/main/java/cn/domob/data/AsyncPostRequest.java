/*
 * Background thread that sends one HTTP request and keeps the status code and body text. run opens
 * the connection, writes the body if there is one, reads the whole reply, then calls onResult on
 * this same thread with the request itself. The callback reads getStatusCode and getResponse from
 * it. Any exception leaves status -1 and a null response.
 */
package cn.domob.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 后台线程里发一次 HTTP 请求（默认 POST 表单），完成后回调 onResult；失败时状态码 -1、回复 null
 */
final class AsyncPostRequest extends Thread {
	private final String url;
	private final String body;
	private final String method;
	private final String contentType;
	private final ResultCallback callback;
	private String extraData;
	/**
	 * Stays -1 until a reply has been fully read, so a failure at any step reports -1.
	 */
	private int statusCode = -1;
	private String response;

	AsyncPostRequest(Context context, String url, String body, ResultCallback callback) {
		this(context, url, body, "POST", null, callback);
	}

	AsyncPostRequest(Context context, String url, String body, String method, String contentType,
			ResultCallback callback) {
		this.url = url;
		this.body = body;
		this.method = method;
		this.contentType = contentType;
		this.callback = callback;
	}

	void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	int getStatusCode() {
		return statusCode;
	}

	String getResponse() {
		return response;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each allow 20 seconds before an exception ends the request.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			// With a null body nothing is written, so a GET-style call sends only the method and
			// URL.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						contentType != null ? contentType : "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int code = conn.getResponseCode();
			// Codes of 400 and above are read from the error stream, so a 500 reply body still
			// reaches the callback; that stream can be null, which the loop and close guard
			// against.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; in != null && (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			if (in != null) {
				in.close();
			}
			// Both values are set only after the full read, so no partial reply is ever exposed.
			statusCode = code;
			response = buffer.toString("UTF-8");
		} catch (Exception e) {
			statusCode = -1;
			response = null;
		}
		if (callback != null) {
			callback.onResult(this);
		}
	}
}
