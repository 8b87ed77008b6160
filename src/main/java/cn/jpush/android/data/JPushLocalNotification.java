/*
 * A serializable local notification: its id, text, extras and the time to post it.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/** A notification that the app schedules itself. */
public class JPushLocalNotification implements Serializable {
	public long notificationId;
	public String title;
	public String content;
	public String extras;
	/** When to post it, in ms since the epoch. */
	public long broadcastTime;
}
