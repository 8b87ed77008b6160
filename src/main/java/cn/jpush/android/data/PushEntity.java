/*
 * The result of ConditionChecker.parse: the task plus alias, link and extras. alias and link start
 * empty, and parse overwrites both.
 */
package cn.jpush.android.data;

/** A parsed push: its task, and what the notification or the app's broadcast carries besides. */
public class PushEntity {
	public DownloadTask task;
	public String alias = "";
	public String link = "";
	/** The developer's extras, a JSON text. */
	public String extras;
	/** Forwarded by another app's service rather than received here. */
	public boolean fromReceiver;
}
