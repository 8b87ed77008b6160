/*
 * Wraps NotificationManager for the library. buildNotification makes a notification whose click
 * fires a given intent, notify posts it and records its id through PushService, and removeOldest
 * and clearAll cancel through NotificationIdQueue. getNotificationId derives stable ids from a
 * task's message id, and notifyMessage opens what a clicked message points to. The manager is
 * fetched again from the given context on every call.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.AppResources;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.helpers.NotificationIdQueue;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.Logger;

import java.util.HashMap;

/** Builds, posts and removes the library's notifications. */
public final class NotificationHelper {

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A notification with the task's title and text; its click sends intent, as a broadcast or an activity. */
	public static Notification buildNotification(Context context, int id, Intent intent, DownloadTask task,
			boolean silent, boolean broadcast) {
		// The id doubles as the request code, so each notification id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier one that has the same id and
		// intent.
		PendingIntent click = broadcast
				? PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
				: PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(AppResources.notificationIconId)
				.setContentTitle(task.title).setContentText(task.message).setContentIntent(click).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		// Silent tasks are posted without the default sound, vibration and lights.
		if (!silent) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		}
		return builder.getNotification();
	}

	/** Posts the notification and records its id under the cap, as command 9 does. */
	public static void notify(Context context, int id, Notification notification) {
		manager(context).notify(id, notification);
		PushService.addNotificationId(context, id);
	}

	/** The task's notification id; offset (0 or 1) tells its progress notification apart. */
	public static int getNotificationId(DownloadTask task, int offset) {
		// The mask keeps 28 bits, so the result is positive, never 0, and fits in an int. Offset 0
		// gives an odd id and offset 1 the next even one. Example: a masked hash of 5 gives 11 and
		// 12.
		return (String.valueOf(task.messageId).hashCode() & 0xfffffff) * 2 + 1 + offset;
	}

	/** The app's resource ids of the given type, for the names that it has. */
	public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		Context context = AppResources.context;
		for (String name : names) {
			// getIdentifier returns 0 for a name the app does not define, and such names are left
			// out of the map.
			int id = context.getResources().getIdentifier(name, type, context.getPackageName());
			if (id != 0) {
				ids.put(name, id);
			}
		}
		return ids;
	}

	/** Before API 11 only: fills the notification through the platform's old call. */
	public static void setLatestEventInfo(Notification notification, Context context, String title, String text,
			PendingIntent intent) {
		try {
			// The method is looked up by reflection so the code still runs where the platform
			// lacks it. If that fails, only the click intent is set, and title and text stay
			// unset.
			Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class,
					PendingIntent.class).invoke(notification, context, title, text, intent);
		} catch (Exception e) {
			notification.contentIntent = intent;
		}
	}

	public static void cancel(Context context, int id) {
		manager(context).cancel(id);
	}

	/** Cancels the count oldest recorded notifications. */
	public static void removeOldest(Context context, int count) {
		for (int i = 0; i < count; i++) {
			// The loop treats 0 as an empty queue; it still runs count times but cancels nothing
			// once the queue is drained.
			int id = NotificationIdQueue.poll();
			if (id != 0) {
				cancel(context, id);
			}
		}
	}

	public static void clearAll(Context context) {
		// Draining the queue keeps the recorded ids in step with the tray that cancelAll empties.
		while (NotificationIdQueue.poll() != 0) {
			// forgotten: cancelAll below removes them
		}
		manager(context).cancelAll();
	}

	/** Opens a clicked message: its link in a browser, or else the app's launch activity with the message id. */
	public static void notifyMessage(Context context, String linkOrMessageId) {
		// Only http and https links open in a browser; anything else is taken as a message id. The
		// argument must not be null.
		if (linkOrMessageId.startsWith("http://") || linkOrMessageId.startsWith("https://")) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(linkOrMessageId));
			// Starting an activity from a non-activity context requires NEW_TASK.
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(view);
			return;
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// An app without a launcher activity gets only a log line.
		if (launch == null) {
			Logger.warn("NotificationHelper", "no launch activity to open message " + linkOrMessageId);
			return;
		}
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.putExtra("message_id", linkOrMessageId);
		context.startActivity(launch);
	}
}
