/*
 * Sets ServiceInterface's started flag to true for the given context; this class does nothing
 * else.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

public final class PushStarter {

	/** At boot: marks the service to be started. */
	public static void start(Context context) {
		ServiceInterface.setServiceStarted(context, true);
	}
}
