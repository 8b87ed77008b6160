package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Removes a finished download's progress notification; the message's what is its id. */
final class ProgressHandler extends Handler {
	private final DownloadService service;

	ProgressHandler(DownloadService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message message) {
		service.notificationManager.cancel(message.what);
	}
}
