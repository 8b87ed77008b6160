/*
 * Base record for a pushed message's task. type holds one of the constants, which subclasses
 * preset and ConditionChecker.parse sets from the JSON. Equality and hashing use only messageId,
 * so two tasks for the same message match in hash-based collections whatever their type.
 */
package cn.jpush.android.data;

import cn.jpush.android.util.StringUtils;

import java.io.Serializable;

/** A pushed message's task: what to show, and for downloads what to fetch and how it went. */
public class DownloadTask implements Serializable {
	public static final int NOTIFICATION = 0;
	public static final int CUSTOM = 1;
	public static final int APK = 2;
	public static final int FILE = 3;
	public static final int RICH_MEDIA = 4;

	public int type;
	public String taskId;
	public String messageId;
	public String title;
	public String message;
	/** What to fetch. */
	public String url;
	public boolean silent;
	public boolean handled;
	public boolean downloaded;
	public boolean retried;
	public String actionType;
	public int downloadState;
	public String localPath;

	public boolean isValid() {
		// A null or empty messageId makes the task invalid.
		return !StringUtils.isEmpty(messageId);
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isApk() {
		return type == APK;
	}

	public boolean isFile() {
		return type == FILE;
	}

	public boolean isRichMedia() {
		return type == RICH_MEDIA;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DownloadTask && String.valueOf(messageId).equals(((DownloadTask) other).messageId);
	}

	@Override
	public int hashCode() {
		// String.valueOf turns a null id into "null", so hashCode never throws.
		return String.valueOf(messageId).hashCode();
	}
}
