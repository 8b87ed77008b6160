/*
 * Builds a JSON object of type device_info carrying ConfigUtil's device data and the platform SDK
 * level, and hands its text to MessageReporter.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.os.Build;

import cn.jpush.android.helpers.MessageReporter;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports the device's make, model and system version. */
public final class DeviceInfoReporter {

	public static void report(Context context) {
		try {
			MessageReporter.report(context, new JSONObject().put("type", "device_info")
					.put("data", ConfigUtil.getDeviceInfo(context)).put("sdk", Build.VERSION.SDK_INT).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
