package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.ConfigUtil;

/** The app's way in: builds the intents that PushService and DownloadService read. */
public final class ServiceInterface {

	private static void startPushService(Context context, String action, String key, String value) {
		Intent intent = new Intent(context, PushService.class).setAction(action);
		// PushService ignores an intent without extras: each carries its sender.
		intent.putExtra("from", context.getPackageName());
		if (key != null) {
			intent.putExtra(key, value);
		}
		context.startService(intent);
	}

	public static boolean isServiceRunning(Context context) {
		return AppResources.serviceRunning;
	}

	public static boolean isPushAllowed(Context context) {
		return ConfigUtil.isServiceEnabled(context);
	}

	public static void setServiceStarted(Context context, boolean started) {
		PushConfig.prefs(context).edit().putBoolean("service_started", started).apply();
	}

	public static void startWithDelay(final Context context, long delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startConnection(context);
			}
		}, delayMs);
	}

	public static void startConnection(Context context) {
		startPushService(context, PushService.strings[21], null, null);
	}

	public static void stopConnection(Context context) {
		startPushService(context, PushService.strings[25], null, null);
	}

	public static void resume(Context context) {
		startPushService(context, PushService.strings[57], null, null);
	}

	public static void sendHeartbeat(Context context) {
		startPushService(context, PushService.strings[35], null, null);
	}

	/** Tells the service that the message's reports are waiting. */
	public static void sendPending(Context context, String messageId) {
		startPushService(context, PushService.strings[47], PushService.strings[48], messageId);
	}

	/** Hands a download task to DownloadService. */
	public static void processTask(Context context, DownloadTask task) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(DownloadService.strings[6], task);
		context.startService(intent);
	}
}
