package cn.jpush.android.helpers;

import cn.jpush.android.PushBinder;
import cn.jpush.android.service.PushService;

public class PushServiceBinder extends PushBinder {
	public final PushService service;

	public PushServiceBinder(PushService service) {
		this.service = service;
	}
}
