package cn.jpush.android.helpers;

import cn.jpush.android.data.DownloadTask;

public final class PayloadFilter {

	/** A message type that this library doesn't handle. */
	public static boolean isFiltered(int type) {
		return type < DownloadTask.NOTIFICATION || type > DownloadTask.RICH_MEDIA;
	}
}
