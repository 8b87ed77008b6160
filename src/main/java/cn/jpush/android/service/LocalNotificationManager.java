package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.helpers.ConditionChecker;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Local notifications that the app scheduled, posted once due. */
public final class LocalNotificationManager {
	private static LocalNotificationManager instance;
	final Map<Long, JPushLocalNotification> scheduled = new ConcurrentHashMap<Long, JPushLocalNotification>();

	public static synchronized LocalNotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalNotificationManager();
		}
		return instance;
	}

	public void add(Context context, JPushLocalNotification notification) {
		scheduled.put(notification.notificationId, notification);
	}

	public void remove(Context context, long notificationId) {
		scheduled.remove(notificationId);
	}

	public void clear(Context context) {
		scheduled.clear();
	}

	/** Posts and forgets those whose time has come. */
	public void checkPending(Context context) {
		long now = System.currentTimeMillis();
		for (Iterator<JPushLocalNotification> it = scheduled.values().iterator(); it.hasNext();) {
			JPushLocalNotification local = it.next();
			if (local.broadcastTime <= now) {
				it.remove();
				PushEntity entity = new PushEntity();
				entity.task = new DownloadTask();
				entity.task.messageId = entity.task.taskId = String.valueOf(local.notificationId);
				entity.task.title = local.title;
				entity.task.message = local.content;
				entity.extras = local.extras;
				ConditionChecker.process(context, entity);
			}
		}
	}
}
