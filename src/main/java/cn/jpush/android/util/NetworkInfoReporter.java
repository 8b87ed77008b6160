/*
 * Wraps ConfigUtil's network type in a JSON object of type network_info and passes its text to
 * MessageReporter; unlike the device report it carries no SDK level.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.helpers.MessageReporter;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports the network the device is on. */
public final class NetworkInfoReporter {

	public static void report(Context context) {
		try {
			MessageReporter.report(context, new JSONObject().put("type", "network_info")
					.put("data", ConfigUtil.getNetworkType(context)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
