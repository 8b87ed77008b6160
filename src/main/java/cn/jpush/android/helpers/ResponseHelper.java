package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.protocol.packet.response.Response;

/** Hands the answers to requests (command 3) and to user control (25) back to the connection. */
public final class ResponseHelper {

	public static void handleResponse(Context context, Handler handler, long connHandle, Response packet) {
		ConnectingHelper.sendConnectionToHandler(Message.obtain(handler, 7302, packet), connHandle);
	}

	public static void handleExtraResponse(Context context, Handler handler, long connHandle, Response packet) {
		handleResponse(context, handler, connHandle, packet);
	}
}
