/*
 * Keeps one newline-separated note per message id in its own preferences file; a later save for
 * the same id replaces the old note.
 */
package cn.jpush.android.data;

import android.content.Context;

/** Notes on shown messages, by message id: the id, then two values, split by SEPARATOR. */
public final class MessageStore {
	public static final String SEPARATOR = "\n";

	private static android.content.SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push_messages", Context.MODE_PRIVATE);
	}

	/** A notification stores its alias and link here; a downloaded app its package and name. */
	public static void save(Context context, DownloadTask task, String first, String second) {
		// null parts become empty, so every note has three fields. Example: id 42, alias a and
		// link null give 42, a newline, a, and a trailing newline.
		String note = task.messageId + SEPARATOR + (first == null ? "" : first) + SEPARATOR
				+ (second == null ? "" : second);
		prefs(context).edit().putString(task.messageId, note).apply();
	}

	public static String getMessage(Context context, String messageId) {
		return prefs(context).getString(messageId, null);
	}
}
