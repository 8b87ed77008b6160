/*
 * A download task for a file, preset to the FILE type.
 */
package cn.jpush.android.data;

/** A file to download and offer to open. */
public class FileDownloadTask extends DownloadTask {
	public String filePath;

	public FileDownloadTask() {
		type = FILE;
	}
}
