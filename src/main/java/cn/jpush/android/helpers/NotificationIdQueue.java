package cn.jpush.android.helpers;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The ids of the posted notifications, oldest first. */
public final class NotificationIdQueue {
	private static final ConcurrentLinkedQueue<Integer> ids = new ConcurrentLinkedQueue<Integer>();

	public static int size() {
		return ids.size();
	}

	public static boolean contains(int id) {
		return ids.contains(id);
	}

	public static void add(int id) {
		ids.add(id);
	}

	/** The oldest id, removed; 0 when there is none. */
	public static int poll() {
		Integer id = ids.poll();
		return id == null ? 0 : id;
	}
}
