/*
 * Runs an HTTP GET off the main thread with AsyncTask and streams the response body into a file.
 * It reports only success or failure, back on the main thread, as a broadcast with no extras.
 * Listeners learn nothing of the cause, which goes only to the log.
 */
package com.lanratra.ibraceletplus.sport9.bean;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to the file at path (overwriting it), then broadcasts
 * sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS, or ..._ERROR on any failure.
 */
public class DownloadFile extends AsyncTask<Void, Void, Boolean> {
	private final static String TAG = DownloadFile.class.getSimpleName();

	private Context context;
	private String url;
	private String path;

	public DownloadFile(Context context, String url, String path) {
		this.context = context;
		this.url = url;
		this.path = path;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any final status other than 200 counts as failure, and the file is never opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + url + " status " + conn.getResponseCode());
				return false;
			}
			InputStream in = conn.getInputStream();
			// FileOutputStream truncates an existing file. A copy that fails midway leaves a
			// partial file at path while ERROR is broadcast.
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "download " + url + " failed", e);
			return false;
		} finally {
			// Runs on every path, including the early return on a bad status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		context.sendBroadcast(new Intent(ok ? "sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
				: "sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"));
	}
}
