/*
 * Reads the app's manifest meta-data into static fields that the rest of the library reads: the
 * app key, the keep-alive switch, the server address and the notification icon. init stores the
 * application context, which PushConfig.prefs() and NotificationHelper.getResourceIds use, so init
 * must run before them. isInitialized calls init again only until an app key has been found.
 */
package cn.jpush.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;

/** What the app declares for the library in its manifest, and the library's run state. */
public final class AppResources {
	public static final String META_APP_KEY = "PUSH_APPKEY";
	public static final String META_SERVER = "PUSH_SERVER";
	public static final String META_KEEP_ALIVE = "PUSH_KEEP_ALIVE";

	public static boolean serviceRunning;
	public static String appKey;
	public static boolean keepAliveEnabled;
	/** 1 once the app key is read. */
	public static int statusFlag;
	/**
	 * The platform chat icon stays in use until init finds an icon of the app's own.
	 */
	public static int notificationIconId = android.R.drawable.stat_notify_chat;
	/**
	 * The application context, so holding it statically keeps no activity alive.
	 */
	public static Context context;
	public static String serverHost;
	public static int serverPort;

	/** Reads the manifest's meta-data; false when the app key is missing. */
	public static boolean init(Context ctx) {
		context = ctx.getApplicationContext();
		Bundle metaData = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			metaData = info.metaData;
			if (info.icon != 0) {
				notificationIconId = info.icon;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.warn("AppResources", "no application info");
		}
		// Without application info, the empty bundle yields a null app key, so init returns false.
		if (metaData == null) {
			metaData = new Bundle();
		}
		appKey = metaData.getString(META_APP_KEY);
		keepAliveEnabled = metaData.getBoolean(META_KEEP_ALIVE, false);
		String server = metaData.getString(META_SERVER, "");
		// The split is at the last colon, so "host:3000" gives host "host" and port 3000. A value
		// with no colon, or one that starts with it, leaves serverHost and serverPort as they
		// were.
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			serverHost = server.substring(0, colon);
			serverPort = Integer.parseInt(server.substring(colon + 1));
		}
		if (StringUtils.isEmpty(appKey)) {
			Logger.error("AppResources", "no " + META_APP_KEY + " meta-data: push stays idle");
			statusFlag = 0;
			return false;
		}
		statusFlag = 1;
		return true;
	}

	public static boolean isInitialized(Context ctx) {
		// Once statusFlag is 1, init is skipped; while it is 0, every call reads the manifest
		// again.
		return statusFlag == 1 || init(ctx);
	}
}
