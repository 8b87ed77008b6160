/*
 * Keeps the registration check and the keep-alive and retry values in PushConfig's store, so
 * AppResources.init must have set the context first.
 */
package cn.jpush.android;

/** Registration and keep-alive state, in the same store as PushConfig. */
public final class PushSettings {

	public static long getLastKeepAliveTime() {
		// -1 means no keep-alive time was ever saved.
		return PushConfig.prefs().getLong("keep_alive_time", -1L);
	}

	public static void setLastKeepAliveTime(long seconds) {
		PushConfig.prefs().edit().putLong("keep_alive_time", seconds).apply();
	}

	public static boolean isRegistered() {
		// Registration needs both a positive uid and a saved password; clearRegistration removes
		// both.
		return PushConfig.getUid() > 0 && PushConfig.getPassword() != null;
	}

	/** 86400 after the server refused to register this device: the service stops, and its next start registers again. */
	public static int getRetryInterval() {
		return PushConfig.prefs().getInt("retry_interval", 0);
	}

	public static void setRetryInterval(int seconds) {
		PushConfig.prefs().edit().putInt("retry_interval", seconds).apply();
	}
}
