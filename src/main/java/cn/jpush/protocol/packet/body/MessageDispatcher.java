/*
 * Reads the message from a MessageResponse, parses it through ConditionChecker with the global app
 * key and the id as text, and hands the entity to ConditionChecker.process; an unreadable body or
 * an unparsed message ends the path early.
 */
package cn.jpush.protocol.packet.body;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.AppResources;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.helpers.ConditionChecker;
import cn.jpush.android.util.Logger;
import cn.jpush.protocol.packet.response.MessageResponse;
import cn.jpush.protocol.packet.response.Response;

/** Hands a pushed message to ConditionChecker; the service acks it. */
public final class MessageDispatcher {

	public static void dispatch(Context context, Handler handler, Response packet, byte[] data) {
		// Any Response that isn't a MessageResponse throws ClassCastException here.
		MessageContent content = ((MessageResponse) packet).getContent();
		if (content == null) {
			return;
		}
		PushEntity entity = ConditionChecker.parse(context, content.text, AppResources.appKey, null,
				String.valueOf(content.messageId));
		if (entity == null) {
			Logger.warn("MessageDispatcher", "message " + content.messageId + " not understood");
			return;
		}
		ConditionChecker.process(context, entity);
	}
}
