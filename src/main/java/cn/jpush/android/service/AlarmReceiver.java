package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.util.ConfigUtil;

/** The heartbeat alarm: starts PushService with its heartbeat action, unless push is stopped. */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConfigUtil.isDisabled(context)) {
			ServiceInterface.sendHeartbeat(context);
		}
	}
}
