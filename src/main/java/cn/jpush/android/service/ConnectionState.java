package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's URL into the app's download folder as it is constructed, and tells its
 * listener how it went. The result codes: 1 no storage, 2 the network failed (worth a retry),
 * 3 the server refused.
 */
public final class ConnectionState {
	public static final int NO_STORAGE = 1;
	public static final int NETWORK_FAILED = 2;
	public static final int SERVER_REFUSED = 3;
	/** Whether the device has a network; set from the connectivity broadcast. */
	public static volatile boolean connected = true;

	/** extras keeps, by file path, the downloads that finished, so a retry reuses them. */
	public ConnectionState(Context context, DownloadTask task, Bundle extras, DownloadListener listener, int timeoutMs) {
		File dir = context.getExternalFilesDir("download");
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			listener.onActionChosen(NO_STORAGE);
			return;
		}
		String url = task.url;
		File file = new File(dir, task.messageId + "_" + url.substring(url.lastIndexOf('/') + 1));
		if (file.isFile() && extras.getBoolean(file.getPath())) {
			listener.onDownloadComplete(file.getPath(), true);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs * 10);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.warn("ConnectionState", url + " answered " + connection.getResponseCode());
				listener.onActionChosen(SERVER_REFUSED);
				return;
			}
			long total = connection.getContentLength();
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					listener.onProgress(done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			extras.putBoolean(file.getPath(), true);
			listener.onDownloadComplete(file.getPath(), false);
		} catch (IOException e) {
			Logger.warn("ConnectionState", url + " failed: " + e);
			listener.onActionChosen(NETWORK_FAILED);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean isRetryable(int resultCode) {
		return resultCode == NETWORK_FAILED;
	}
}
