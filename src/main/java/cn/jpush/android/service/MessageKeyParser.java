package cn.jpush.android.service;

import cn.jpush.android.helpers.MessageReporter;

/** Turns the message key of a notification's data into the report that MessageReporter sends. */
final class MessageKeyParser {
	static final int CLICKED = 1000;
	static final int RECEIVED = 1018;

	static String parseClick(String key) {
		return MessageReporter.build(key, CLICKED, null);
	}

	static String parseReceipt(String key) {
		return MessageReporter.build(key, RECEIVED, null);
	}
}
