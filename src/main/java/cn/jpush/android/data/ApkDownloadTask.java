/*
 * A download task for an app, with its install condition, package and display options.
 */
package cn.jpush.android.data;

/** An app to download and install. */
public class ApkDownloadTask extends DownloadTask {
	public String apkPath;
	/** See ConditionChecker.isMet. */
	public int conditionType;
	public String conditionValue;
	public boolean conditionMet;
	public String targetApp;
	public boolean hasAppName;
	public String appName;
	public String packageName;
	/**
	 * A notification is shown unless the push says otherwise.
	 */
	public boolean showNotification = true;
	public boolean autoInstall;

	public ApkDownloadTask() {
		// Presets the type; ConditionChecker.parse also sets it explicitly.
		type = APK;
	}
}
