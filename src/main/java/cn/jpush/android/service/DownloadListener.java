package cn.jpush.android.service;

/** What a download tells its caller. */
public interface DownloadListener {

	/** The download ended without a file: a ConnectionState result code. */
	void onActionChosen(int resultCode);

	void onProgress(long done, long total);

	/** fromCache: the file was there from an earlier try. */
	void onDownloadComplete(String path, boolean fromCache);
}
