/*
 * Turns a pushed JSON message into a PushEntity and dispatches it. parse rejects filtered types
 * and messages meant for another app key, picks the task class from "type" and fills it from the
 * JSON fields. process then posts a notification, broadcasts a custom message to the app, or hands
 * any other type to ServiceInterface.processTask. isMet checks an APK task's install condition
 * against the package manager.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.AppResources;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses a pushed message's JSON text and acts on it. */
public final class ConditionChecker {
	/** A condition type: the package named by the value is installed. */
	public static final int APP_INSTALLED = 1;

	/**
	 * The message, or null when it can't be read, is of a type that isn't handled, or its given
	 * key or its JSON's app key names another app. content, when given, replaces the text's message.
	 */
	public static PushEntity parse(Context context, String text, String appKey, String content, String messageId) {
		try {
			JSONObject json = new JSONObject(text);
			// A missing or unreadable type becomes -1, which matches no subclass, so a plain
			// DownloadTask is built unless PayloadFilter rejects it.
			int type = json.optInt("type", -1);
			if (PayloadFilter.isFiltered(type)) {
				return null;
			}
			// Both the caller's key and the JSON's app_key must equal this app's key when present;
			// an empty or missing one is skipped. Example: appKey null and app_key "k2", while
			// AppResources.appKey is "k1", returns null.
			for (String key : new String[] {appKey, json.optString("app_key")}) {
				if (!StringUtils.isEmpty(key) && !key.equals(AppResources.appKey)) {
					return null;
				}
			}
			DownloadTask task = type == DownloadTask.APK ? new ApkDownloadTask()
					: type == DownloadTask.FILE ? new FileDownloadTask() : new DownloadTask();
			task.type = type;
			// The caller's id wins. Without one, msg_id is used; a missing msg_id gives "", which
			// fails DownloadTask.isValid.
			task.messageId = task.taskId = messageId != null ? messageId : json.optString("msg_id");
			task.title = json.optString("title");
			task.message = content != null ? content : json.optString("message");
			task.url = json.optString("url");
			task.silent = json.optBoolean("silent");
			if (task instanceof ApkDownloadTask) {
				ApkDownloadTask apk = (ApkDownloadTask) task;
				// package fills both packageName and targetApp with the same value.
				apk.packageName = apk.targetApp = json.optString("package");
				apk.appName = json.optString("app_name");
				apk.hasAppName = !StringUtils.isEmpty(apk.appName);
				apk.conditionType = json.optInt("condition_type");
				apk.conditionValue = json.optString("condition_value");
				// Defaults to true when absent, like the field's own default.
				apk.showNotification = json.optBoolean("show_notification", true);
				apk.autoInstall = json.optBoolean("auto_install");
			}
			PushEntity entity = new PushEntity();
			entity.task = task;
			entity.alias = json.optString("alias");
			entity.link = json.optString("link");
			// Only an object value counts; extras that are missing or of another JSON type leave
			// the field null.
			JSONObject extras = json.optJSONObject("extras");
			entity.extras = extras == null ? null : extras.toString();
			return entity;
		} catch (JSONException e) {
			return null;
		}
	}

	/** A notification is posted and stored, a custom message goes to the app, a download to DownloadService. */
	public static void process(Context context, PushEntity entity) {
		DownloadTask task = entity.task;
		String pkg = context.getPackageName();
		if (task.type == DownloadTask.NOTIFICATION) {
			// The message: URI makes each message's intent distinct, so PendingIntents for
			// different messages are not merged.
			Intent click = new Intent(context, PushReceiver.class).setAction(PushReceiver.mLog_strs[38])
					.setData(Uri.parse("message:" + task.messageId));
			int id = NotificationHelper.getNotificationId(task, 0);
			// broadcast is true, so a click is delivered to PushReceiver rather than opening an
			// activity.
			NotificationHelper.notify(context, id,
					NotificationHelper.buildNotification(context, id, click, task, task.silent, true));
			// Saved under the message id, so MessageStore.getMessage can find the alias and link
			// by that id.
			MessageStore.save(context, task, entity.alias, entity.link);
		} else if (task.type == DownloadTask.CUSTOM) {
			Intent message = new Intent(PushReceiver.mLog_strs[32]).addCategory(pkg);
			message.putExtra("message_id", task.messageId).putExtra("title", task.title)
					.putExtra("message", task.message).putExtra("extras", entity.extras);
			// Only receivers holding the permission named by the package name plus the suffix get
			// it, and the category limits it to filters that declare this package.
			context.sendBroadcast(message, pkg + PushReceiver.mLog_strs[2]);
		} else {
			// APK, file, rich-media and every other type go here.
			ServiceInterface.processTask(context, task);
		}
	}

	/** Whether an APK task's condition holds; type 0 has none. */
	public static boolean isMet(int type, String value, Context context) {
		if (type != APP_INSTALLED) {
			return false;
		}
		try {
			// getPackageInfo throws when the package is not installed; any exception, including
			// one caused by a null value, counts as not met.
			context.getPackageManager().getPackageInfo(value, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
