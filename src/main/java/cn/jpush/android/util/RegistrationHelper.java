/*
 * On an app key change, removes every notification through NotificationHelper; nothing else about
 * the registration is touched here.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.api.NotificationHelper;

public final class RegistrationHelper {

	/** The old app key's registration is gone: so are its notifications. */
	public static void onAppKeyChanged(Context context) {
		NotificationHelper.clearAll(context);
	}
}
