package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.service.PushService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Device, network and package look-ups, and the switches kept beside the push settings. */
public final class ConfigUtil {
	private static final String TAG = "ConfigUtil";
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private static PowerManager.WakeLock wakeLock;

	public static boolean isServiceEnabled(Context context) {
		return PushConfig.prefs(context).getBoolean("service_enabled", true);
	}

	public static void onServiceCreated(Context context) {
		setNetworkAvailable(context, isNetworkConnected(context));
	}

	public static void onServiceDestroyed(Context context) {
		releaseWakeLock();
	}

	public static synchronized void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire(10000L);
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** The active network's type (ConnectivityManager.TYPE_*), -1 without one. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? -1 : info.getType();
	}

	public static void setNetworkAvailable(Context context, boolean available) {
		PushConfig.prefs(context).edit().putBoolean("network_available", available).apply();
	}

	/** Whether a message's alias names this app: its saved package name, or its own. */
	public static boolean isTagMatched(Context context, String messageId, String alias) {
		String saved = PushConfig.prefs(context).getString(PushConfig.KEY_PACKAGE_NAME, null);
		return alias.equals(context.getPackageName()) || alias.equals(saved);
	}

	/** Push is stopped for this app. */
	public static boolean isDisabled(Context context) {
		return PushConfig.getStopState(context) > 0;
	}

	/** Whether the app declares a receiver for the action (always, when not checked). */
	public static boolean isActionEnabled(Context context, String action, boolean checkReceivers) {
		if (!checkReceivers) {
			return true;
		}
		Intent intent = new Intent(action).addCategory(context.getPackageName());
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	/** Forgets the app information that the protocol commands saved. */
	public static void reset(Context context) {
		PushConfig.prefs(context).edit().remove(PushConfig.KEY_APP_INFO).remove(PushConfig.KEY_PACKAGE_NAME)
				.remove(PushConfig.KEY_PACKAGES).apply();
	}

	/** The push services of the other installed apps that carry this library. */
	public static List<ComponentName> getServiceComponents(Context context) {
		List<ComponentName> components = new ArrayList<ComponentName>();
		PackageManager pm = context.getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_SERVICES)) {
			if (info.services == null || info.packageName.equals(context.getPackageName())) {
				continue;
			}
			for (ServiceInfo service : info.services) {
				if (PushService.class.getName().equals(service.name)) {
					components.add(new ComponentName(info.packageName, service.name));
				}
			}
		}
		return components;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isWifiScanAllowed(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && (wm.isWifiEnabled() || (Build.VERSION.SDK_INT >= 18 && wm.isScanAlwaysAvailable()));
	}

	public static String getNetworkTypeName(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "LTE";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "NR";
		default:
			return "UNKNOWN";
		}
	}

	public static String getDeviceInfo(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
	}

	/** "1" with the package installed, "0" without. */
	public static String getAppState(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return "1";
		} catch (Exception e) {
			return "0";
		}
	}

	private static String localPath(DownloadTask task) {
		if (task instanceof ApkDownloadTask) {
			return ((ApkDownloadTask) task).apkPath;
		}
		return task instanceof FileDownloadTask ? ((FileDownloadTask) task).filePath : task.localPath;
	}

	private static Intent view(String path, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}

	/** Opens a downloaded task's file; with install set, as a package to install. */
	public static Intent buildTaskIntent(Context context, DownloadTask task, boolean install) {
		return view(localPath(task), install || task.isApk() ? APK_TYPE : null);
	}

	public static void installApk(Context context, String path) {
		context.startActivity(view(path, APK_TYPE));
	}

	/** Shows a downloaded rich-media page as a notification that opens it. */
	public static void handleRichMedia(Context context, DownloadTask task) {
		int id = NotificationHelper.getNotificationId(task, 0);
		NotificationHelper.notify(context, id,
				NotificationHelper.buildNotification(context, id, buildTaskIntent(context, task, false), task, task.isSilent(), false));
	}
}
