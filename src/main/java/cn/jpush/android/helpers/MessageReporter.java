package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Message;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.service.ConnectionThread;
import cn.jpush.proto.common.builders.RequestBuilder;
import cn.jpush.proto.common.packets.AbstractPacket;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports to the push server. Made while offline, they wait for the next heartbeat answer. */
public final class MessageReporter {

	/** A report's JSON text: the message, a result code and an optional detail. */
	public static String build(String messageId, int code, String detail) {
		JSONObject report = new JSONObject();
		try {
			report.put("msg_id", messageId).put("result", code).put("time", System.currentTimeMillis() / 1000L);
			if (detail != null) {
				report.put("data", detail);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return report.toString();
	}

	public static void report(String messageId, int code, Context context) {
		report(context, build(messageId, code, null));
	}

	public static void reportWithDetail(String messageId, int code, String detail, Context context) {
		report(context, build(messageId, code, detail));
	}

	public static void sendReport(Context context, String report) {
		report(context, report);
	}

	public static void reportStatus(Context context, boolean online, String appKey, boolean debug, boolean secure) {
		JSONObject status = new JSONObject();
		try {
			status.put("type", "status").put("online", online).put("app_key", appKey).put("debug", debug)
					.put("secure", secure);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		report(context, status.toString());
	}

	/** Queues the report (none: only flushes), then sends all queued ones while connected. */
	public static void report(Context context, String report) {
		if (report != null) {
			PushConfig.addPendingReport(context, report);
		}
		ConnectionThread thread = ConnectionThread.instance;
		if (thread == null || !thread.isConnected()) {
			return;
		}
		for (String pending : PushConfig.takePendingReports(context)) {
			Message.obtain(thread.serviceHandler, 7501,
					new RequestBuilder(AbstractPacket.REPORT).putString(pending).build(AppResources.appKey))
					.sendToTarget();
		}
	}
}
