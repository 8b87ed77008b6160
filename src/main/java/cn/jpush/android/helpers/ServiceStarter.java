package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.PushConfig;
import cn.jpush.android.service.PushService;

public final class ServiceStarter {

	/** Starts PushService with the action, extras and flags; resume clears the stop state first. */
	public static void start(Context context, boolean resume, String action, Bundle extras, int flags) {
		if (resume) {
			PushConfig.setStopState(context, 0);
		}
		Intent intent = new Intent(context, PushService.class).setAction(action).addFlags(flags);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}
}
