/*
 * Stand-in for the Facebook Android SDK's asynchronous Graph runner: the request goes over HTTP
 * to Facebook.GRAPH_HTTP_BASE_URL with the session's access token, on its own thread, and the
 * reply is handed to the listener.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncFacebookRunner {

	private Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(send(graphPath, params, httpMethod));
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private String send(String graphPath, Bundle params, String httpMethod) throws IOException {
		Bundle values = new Bundle(params);
		if (mFacebook.isSessionValid()) {
			values.putString("access_token", mFacebook.getAccessToken());
		}
		StringBuilder query = new StringBuilder();
		for (String key : values.keySet()) {
			query.append(query.length() > 0 ? "&" : "").append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(values.getString(key)), "UTF-8"));
		}
		String url = Facebook.GRAPH_HTTP_BASE_URL + graphPath;
		boolean post = "POST".equals(httpMethod);
		// Any method but POST goes as a GET with the query in the URL, where the SDK posts it with
		// a "method" parameter.
		HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
		if (post) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The form is sent url-encoded here; the SDK posts multipart/form-data.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		in.close();
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
