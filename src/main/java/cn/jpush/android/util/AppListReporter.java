package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.jpush.android.helpers.MessageReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reports the installed apps. */
public final class AppListReporter {

	public static void report(Context context) {
		JSONArray apps = new JSONArray();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			apps.put(info.packageName);
		}
		try {
			MessageReporter.report(context, new JSONObject().put("type", "app_list").put("data", apps).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
