/*
 * Fetches a URL's text body with an HTTP GET on a new thread and hands it to a WgetDoneCallback.
 * get does the blocking request and always returns a string, and wgetIncludeNewLine runs it on a
 * thread named "UniSDK-wget". The callback therefore runs on that worker thread, not on the
 * caller's thread.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetUtil {
	private static final String TAG = "UniSDK NetUtil";

	/**
	 * Each limit is 10 s. A server that never connects or stalls mid-body ends in the "" result.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 10000;

	/**
	 * GETs url on a new thread and hands the body to cb on that thread. Lines are joined with
	 * "\n" (no newline after the last line); a failure or a status other than 200 gives "".
	 */
	public static void wgetIncludeNewLine(final String url, final WgetDoneCallback cb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String result = get(url);
				if (cb != null) {
					cb.ProcessResult(result);
				}
			}
		}, "UniSDK-wget");
		thread.start();
	}

	private static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setUseCaches(false);
			int status = conn.getResponseCode();
			// Any status other than 200, including 206, gives "" and the body is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				UniSdkUtils.d(TAG, "wget " + url + " status " + status);
				return "";
			}
			StringBuilder body = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				// first makes sure the separator goes only between lines. readLine drops \n and
				// \r\n endings, so a body of "a\r\nb\n" comes back as "a\nb".
				boolean first = true;
				while ((line = reader.readLine()) != null) {
					if (!first) {
						body.append('\n');
					}
					body.append(line);
					first = false;
				}
			}
			return body.toString();
		} catch (Exception e) {
			UniSdkUtils.d(TAG, "wget " + url + " failed: " + e);
			return "";
		} finally {
			// This runs on every path, including the early non-200 return and any exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
