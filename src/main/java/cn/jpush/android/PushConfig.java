/*
 * Reads and writes the library's settings in the private "push_config" preferences: registration,
 * session id, heartbeat and notification limits, report timers and a queue of pending reports. The
 * no-argument prefs() uses the context that AppResources.init stored, so calls through it need
 * init first; the Context overloads do not. Writes use apply, so reads see them at once while they
 * reach disk later.
 */
package cn.jpush.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The library's persisted settings. */
public final class PushConfig {
	public static final String KEY_APP_INFO = "app_info";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_PACKAGES = "packages";
	public static final String KEY_PUSH_ENABLED = "push_enabled";
	private static final String KEY_PENDING_REPORTS = "pending_reports";
	private static final long DAY = 86400L;
	/**
	 * Kept in memory only, so request ids start again from 1 in each process.
	 */
	private static final AtomicLong rid = new AtomicLong();

	public static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push_config", Context.MODE_PRIVATE);
	}

	/** The store of the context that AppResources.init was given. */
	public static SharedPreferences prefs() {
		return prefs(AppResources.context);
	}

	public static String getSavedAppKey() {
		return prefs().getString("app_key", null);
	}

	public static void saveRegistration(long uid, String password, String appKey) {
		prefs().edit().putLong("uid", uid).putString("password", password).putString("app_key", appKey).apply();
	}

	public static void clearRegistration() {
		// sid is removed as well, so a new registration starts without an old session.
		prefs().edit().remove("uid").remove("password").remove("app_key").remove("sid").apply();
	}

	public static Long getUid() {
		// 0 when no uid is stored, which PushSettings.isRegistered treats as unregistered.
		return prefs().getLong("uid", 0L);
	}

	public static String getPassword() {
		return prefs().getString("password", null);
	}

	public static int getSid() {
		return prefs().getInt("sid", 0);
	}

	public static void setSid(int sid) {
		prefs().edit().putInt("sid", sid).apply();
	}

	/** A new request id for each heartbeat. */
	public static long getRid() {
		return rid.incrementAndGet();
	}

	/** Seconds between heartbeats. */
	public static int getHeartbeatInterval() {
		// 290 seconds when no interval has been stored.
		return prefs().getInt("heartbeat_interval", 290);
	}

	public static int getStopState(Context context) {
		return prefs(context).getInt("stop_state", 0);
	}

	public static void setStopState(Context context, int state) {
		prefs(context).edit().putInt("stop_state", state).apply();
	}

	public static void setPushEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
	}

	public static void saveAppInfo(Context context, String packageName, String appKey) {
		// Stored as a single text: the package name and the key joined by a comma.
		prefs(context).edit().putString(KEY_APP_INFO, packageName + "," + appKey).apply();
	}

	public static void savePackageName(Context context, String packageName) {
		prefs(context).edit().putString(KEY_PACKAGE_NAME, packageName).apply();
	}

	public static void savePackages(Context context, String packages) {
		prefs(context).edit().putString(KEY_PACKAGES, packages).apply();
	}

	public static int getMaxNotificationCount(Context context) {
		// 5 when no cap has been set.
		return prefs(context).getInt("max_notifications", 5);
	}

	public static void setMaxNotificationCount(Context context, int count) {
		prefs(context).edit().putInt("max_notifications", count).apply();
	}

	/** True once the interval has passed since the last time this said true. */
	private static boolean isDue(String key, long seconds) {
		long now = System.currentTimeMillis() / 1000L;
		// Example: last report at 1000 s and now 50000 s gives 49000, below DAY's 86400, so false.
		// A key never written reads 0, so the first call is always due.
		if (now - prefs().getLong(key, 0L) < seconds) {
			return false;
		}
		// Saving the time here consumes the slot: a second call right after returns false even if
		// no report was sent.
		prefs().edit().putLong(key, now).apply();
		return true;
	}

	public static boolean shouldReportAppList() {
		return isDue("app_list_time", DAY);
	}

	public static boolean shouldReportDeviceInfo() {
		return isDue("device_info_time", DAY);
	}

	public static boolean shouldReportStatus() {
		return isDue("status_time", DAY);
	}

	public static boolean shouldReportNetworkInfo(Context context) {
		// DAY / 4 is 21600 seconds, six hours.
		return isDue("network_info_time", DAY / 4);
	}

	/** Status reports go out only while push is on. */
	public static boolean isStatusReportAllowed(Context context) {
		// Push counts as enabled until setPushEnabled stores false.
		return prefs(context).getBoolean(KEY_PUSH_ENABLED, true);
	}

	/**
	 * Synchronized with takePendingReports, so within this process a read-modify-write of the JSON
	 * list cannot interleave with another and lose an entry.
	 */
	public static synchronized void addPendingReport(Context context, String report) {
		JSONArray reports = pendingReports(context);
		reports.put(report);
		prefs(context).edit().putString(KEY_PENDING_REPORTS, reports.toString()).apply();
	}

	public static synchronized List<String> takePendingReports(Context context) {
		JSONArray reports = pendingReports(context);
		// The key is removed before the list is returned, so hasPendingReport turns false and each
		// report is handed out once.
		prefs(context).edit().remove(KEY_PENDING_REPORTS).apply();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < reports.length(); i++) {
			list.add(reports.optString(i));
		}
		return list;
	}

	private static JSONArray pendingReports(Context context) {
		try {
			// A missing key reads as "[]"; stored text that is not a JSON array yields an empty
			// list.
			return new JSONArray(prefs(context).getString(KEY_PENDING_REPORTS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public static boolean hasPendingReport() {
		// True from the first addPendingReport until the next takePendingReports.
		return prefs().contains(KEY_PENDING_REPORTS);
	}
}
